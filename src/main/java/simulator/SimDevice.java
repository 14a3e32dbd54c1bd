/*
 * Simulates one fitness sensor. The constructor picks a characteristic helper from the
 * connection's product type, registers it, and starts a periodic ticker. Each tick compares the
 * running flag with the ticker state, starting or stopping the ticker and posting listener
 * callbacks when they differ, and otherwise generates readings for the product type and hands a
 * packet to that helper. Readings come from BoundedWalk values that bounce between limits, from
 * EventCounter, which turns a walking rpm into cumulative event counts and 1/1024 s times, and
 * from Accumulator, which integrates a walking value over elapsed milliseconds.
 */
package simulator;

import android.content.Context;
import android.os.Handler;
import android.util.Pair;

import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.CrankWheelRevsBasicHelper;
import com.ralrevio.connector.conn.characteristics.CyclingPowerHelper;
import com.ralrevio.connector.conn.characteristics.ElevationEnvironmentCharacteristic;
import com.ralrevio.connector.conn.characteristics.HeartrateCharacteristic;
import com.ralrevio.connector.conn.characteristics.RunningCharacteristic;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.packets.CPMMStandardPacket;
import com.ralrevio.connector.packets.CyclingSpeedCadencePacket;
import com.ralrevio.connector.packets.HeartRatePacket;
import com.ralrevio.connector.packets.RunningSpeedCadencePacket;

import devices.factory.AbstractDevice;
import logging.Logger2;
import timer.PeriodicTimer;
import environment.EnvironmentalPacket;

/**
 * Simulated sensor that feeds generated readings to the characteristic matching its product type.
 */
public class SimDevice extends AbstractDevice {

    /**
     * The registered helper calls back into this adapter. It reports the running flag, not the
     * ticker state, as connection status, resolves capabilities through the device, and forwards
     * capability registrations to the device listener as onCapabilityDetected.
     */
    private final CharacteristicHelper.CharacteristicHost callbacks = new CharacteristicHelper.CharacteristicHost() {
        @Override
        public boolean isConnected() {
            return isRunning();
        }

        @Override
        public Capability resolveCapability(Capability.CapabilityType capabilityType) {
            return SimDevice.this.getCapability(capabilityType);
        }

        @Override
        public void notifyCapabilityRegistered(Capability.CapabilityType capabilityType) {
            SimDevice.this.getListener().onCapabilityDetected(SimDevice.this, capabilityType);
        }

        @Override
        public ProductType getProductType() {
            return SimDevice.this.getProductType();
        }
    };

    /**
     * This ticker drives all simulation. Its elapsed millis are the time base for the counters and
     * the accumulator, while each packet carries a wall-clock timestamp.
     */
    private final PeriodicTimer ticker = new PeriodicTimer(100) {
        @Override
        protected void onTick() {
            ticker.getElapsedSeconds();
            // onSecond below is true only when the elapsed millis land exactly on a multiple of
            // 1000, so the 1Hz cases emit on those ticks alone; the counter-driven cases ignore
            // it.
            long ts = ticker.getElapsedMillis();
            // Most sensors are simulated at 1Hz
            boolean onSecond = ts % 1000 == 0;

            // A tick that finds the flag and the ticker out of step only starts or stops the
            // ticker and posts a callback, and generates no reading on that tick.
            if (running && (!ticker.isRunning())) {
                ticker.startDeferred();
                notifyConnected();
            } else if (!running && (ticker.isRunning())) {
                // Reached after close() cleared the flag; the callback posted here is
                // onStateChanged, which follows the onDisconnected that close() already posted.
                ticker.stop();
                notifyDisconnected();
            } else {
                long timestamp = System.currentTimeMillis();
                // Now go through a fake list of things we can simulate for this product type.
                ProductType productType = getConnectionParams().getProductType();
                // The constructor sets only the helper for this product type, so each case touches
                // just its own helper field; unsupported types throw.
                switch (productType) {
                    case GENERIC_BIKE_POWER:
                        if (onSecond) {
                            int powerReading = powerSource.nextInt();
                            CPMMStandardPacket packet = new CPMMStandardPacket(timestamp, powerReading);
                            log.debug("SIMULATING", packet);
                            bikePowerChar.onPacket(packet);
                        }
                        break;
                    case GENERIC_FOOTPOD:
                        if (onSecond) {
                            int cadence = cadenceSource.nextInt();
                            // The footpod takes the accumulator's first element (the walk's
                            // current value, 0 to 12.5 by 0.5) as distance, and its second (the
                            // running total, truncated by intValue) as stepCount.
                            Pair<Double, Double> pair = distanceAccumulator.advance(ts);
                            float distance = (float) pair.first.doubleValue();
                            int stepCount = pair.second.intValue();
                            float stepPeriod = (float) speedSource.next();

                            RunningSpeedCadencePacket pod = new RunningSpeedCadencePacket(
                                    cadence, stepCount, distance, stepPeriod, true
                            );
                            log.debug("SIMULATING", pod);
                            footpodChar.onPacket(pod);
                        }
                        break;
                    case GENERIC_HEARTRATE:
                        if (onSecond) {
                            int heartrateReading = heartRateSource.nextInt();
                            HeartRatePacket heartrate = new HeartRatePacket(heartrateReading, timestamp);
                            log.debug("SIMULATING", heartrate);
                            heartRateChar.onPacket(heartrate);
                        }
                        break;
                    case WAHOO_BLUESC:
                        // Both counters advance on every tick, not only on whole seconds, because
                        // each decides for itself whether an event is due; a tick with neither due
                        // sends nothing.
                        Pair<Long, Long> p = crankCounter.nextEvent(ts);
                        Pair<Long, Long> w = wheelCounter.nextEvent(ts);
                        if (p == null && w == null) {
                            break;
                        }

                        // A counter with no event this tick leaves its two fields null, so the
                        // packet carries only the side that produced an event.
                        Integer cumulativeCrankEvents = null;
                        Integer cumulativeCrankTimeFine1024 = null;
                        if (p != null) {
                            cumulativeCrankEvents = p.first.intValue();
                            cumulativeCrankTimeFine1024 = p.second.intValue();
                        }

                        Long cumulativeWheelRevs = null;
                        Integer cumulativeWheelTimeFine1024 = null;
                        if (w != null) {
                            cumulativeWheelRevs = w.first.longValue();
                            cumulativeWheelTimeFine1024 = w.second.intValue();
                        }

                        CyclingSpeedCadencePacket event = new CyclingSpeedCadencePacket(timestamp,
                                cumulativeCrankEvents, cumulativeCrankTimeFine1024,
                                cumulativeWheelRevs, cumulativeWheelTimeFine1024);
                        log.debug("SIMULATING", event);
                        cadenceChar.onPacket(event);
                        break;
                    case WAHOO_RPM:
                        // Same counter scheme as the crank side of the speed/cadence case, at 60
                        // to 70 rpm, with nothing sent on ticks where no revolution is due.
                        Pair<Long, Long> c = rpmCounter.nextEvent(ts);
                        if (c != null) {
                            // Something happened
                            int events = c.first.intValue();
                            int coarse1024 = c.second.intValue();
                            // Wheel revs and time are nulls because RPM sensor only gives us
                            // crank info
                            CyclingSpeedCadencePacket rpm = new CyclingSpeedCadencePacket(timestamp, events, coarse1024, null, null);
                            log.debug("SIMULATING", rpm);
                            cadenceChar.onPacket(rpm);
                        }
                        break;
                    case WAHOO_RFLKT_PLUS:
                        if (onSecond) {
                            // Pressure and temperature each advance once per emitted packet, by 30
                            // and by 1 within their ranges.
                            double pressure = pressureSource.next();
                            double temp = temperatureSource.next();
                            EnvironmentalPacket rp = new EnvironmentalPacket(timestamp, pressure, temp);
                            log.debug("SIMULATING", rp);
                            rflktChar.onPacket(rp);
                        }
                        break;
                    default:
                        throw new AssertionError(productType + " not simulated yet");
                }
            }
        }
    };
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * the device; every listener callback below runs there, after the current call returns.
     */
    private final Handler handler = new Handler();

    private CyclingPowerHelper bikePowerChar = null;
    private CrankWheelRevsBasicHelper cadenceChar = null;
    private ElevationEnvironmentCharacteristic rflktChar = null;
    private HeartrateCharacteristic heartRateChar = null;
    private RunningCharacteristic footpodChar = null;

    /**
     * The walk is read once per event, so the rate changes per revolution, not per second: cranks
     * between 40 and 60 rpm by 2, wheels between 240 and 360 by 5.
     */
    private final EventCounter crankCounter = new EventCounter(40, 60, 2);
    private final EventCounter wheelCounter = new EventCounter(240, 360, 5);

    /**
     * Starts at 100, but the first reading is 105, since next() steps before returning.
     */
    private final BoundedWalk heartRateSource = new BoundedWalk(100, 200, 5);

    /**
     * Power runs 35, 37, ... 199, then turns to 197 because 201 would pass 200; the minimum 33 is
     * only the start value.
     */
    private final BoundedWalk powerSource = new BoundedWalk(33, 200, 2);

    // Unit is Pascals
    private final BoundedWalk pressureSource = new BoundedWalk(101025, 101625, 30);
    // Celsius temperature
    private final BoundedWalk temperatureSource = new BoundedWalk(20, 35, 1);

    private final EventCounter rpmCounter = new EventCounter(60, 70, 1);

    private final BoundedWalk cadenceSource = new BoundedWalk(40, 100, 5);

    /**
     * 45 / 3.6 is 12.5, the top of the walked value.
     */
    private final Accumulator distanceAccumulator = new Accumulator(0, 45 / 3.6, 0.5);
    private final BoundedWalk speedSource = new BoundedWalk(0, 2.3, 0.2);

    private final Logger2 log;
    private boolean running;

    @SuppressWarnings("WeakerAccess")
    public SimDevice(Context context, ConnectionParams connectionParams,
                     DeviceListener listener) {
        super(context, connectionParams, listener);
        log = new Logger2("SIMDevice-" + connectionParams.getId());
        running = true;
        // running is set first so ticks see the device as active; the helper field for the product
        // type is assigned only after the ticker is started and onReady is posted.
        ticker.startDeferred();
        notifyCreated();
        ProductType productType = connectionParams.getProductType();
        switch (productType) {
            case GENERIC_BIKE_POWER:
                bikePowerChar = new CyclingPowerHelper(callbacks);
                registerHelper(bikePowerChar);
                break;
            case GENERIC_FOOTPOD:
                footpodChar = new RunningCharacteristic(callbacks);
                registerHelper(footpodChar);
                break;
            case GENERIC_HEARTRATE:
                heartRateChar = new HeartrateCharacteristic(callbacks);
                registerHelper(heartRateChar);
                break;
            case WAHOO_BLUESC:
                cadenceChar = new CrankWheelRevsBasicHelper(callbacks);
                registerHelper(cadenceChar);
                break;
            case WAHOO_RPM:
                cadenceChar = new CrankWheelRevsBasicHelper(callbacks);
                registerHelper(cadenceChar);
                break;
            case WAHOO_RFLKT_PLUS:
                rflktChar = new ElevationEnvironmentCharacteristic(getContext(), callbacks);
                registerHelper(rflktChar);
                break;
            default:
                throw new AssertionError(productType + " not simulated yet");
        }
    }

    /**
     * close() only clears the flag and posts onDisconnected; the ticker keeps running until its
     * next tick sees the flag, so getConnectionState can still report CONNECTED in between.
     */
    @Override
    public void close() {
        running = false;
        // This will cause the timer to stop
        // And the timer's stop handler will call disconnected listener
        notifyReleased();
    }

    @Override
    public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
        // Connection state follows the ticker, while the helper callback's isConnected follows the
        // running flag; the two differ between close() and the next tick.
        if (ticker.isRunning()) {
            return HardwareConnectorEnums.SensorConnectionState.CONNECTED;
        } else {
            return HardwareConnectorEnums.SensorConnectionState.DISCONNECTED;
        }
    }

    /**
     * Each notify method posts rather than calls, so the listener never runs inside the tick or
     * the constructor. Connected, created, disconnected and released map to onConnected, onReady,
     * onStateChanged and onDisconnected.
     */
    private void notifyConnected() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                SimDevice.this.getListener().onConnected(SimDevice.this);
            }
        });
    }

    private void notifyCreated() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                SimDevice.this.getListener().onReady(SimDevice.this);
            }
        });
    }

    private void notifyDisconnected() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                SimDevice.this.getListener().onStateChanged(SimDevice.this);
            }
        });
    }

    private void notifyReleased() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                SimDevice.this.getListener().onDisconnected(SimDevice.this);
            }
        });
    }

    protected boolean isRunning() {
        return running;
    }

    @Override
    public String getName() {
        return getConnectionParams().getDeviceName();
    }

    /**
     * Returns false regardless of state; the live state comes from getConnectionState.
     */
    @Override @Deprecated
    public boolean isConnected() {
        return false;
    }

    /**
     * Value that walks up and down between min and max by a fixed step.
     */
    private static class BoundedWalk {
        double current;
        boolean rising;
        final double min, max, step;

        BoundedWalk(double min, double max, double step) {
            this.min = min;
            this.max = max;
            this.step = step;
            this.current = min;
            this.rising = true;
        }

        /**
         * Steps in the current direction, and if that would pass a bound, steps the other way and
         * flips direction. With min 100, max 200, step 5: 195, 200, then 205 > 200 gives 195 and
         * falling; at the bottom 95 < 100 gives 105 and rising. Values stay within min and max as
         * long as step is no larger than max minus min.
         */
        double next() {
            double ret;
            if (rising) {
                ret = current + step;
                if (ret > max) {
                    ret = current - step;
                    rising = false;
                }
            } else {
                ret = current - step;
                if (ret < min) {
                    ret = current + step;
                    rising = true;
                }
            }
            current = ret;
            return current;
        }

        /**
         * The cast truncates toward zero, so a fractional value such as 2.3 reads as 2.
         */
        int nextInt() {
            return (int) next();
        }
    }

    /**
     * Turns a walking rpm into discrete revolution events, reporting a cumulative event count and
     * a cumulative event time in 1/1024 second units.
     */
    private static class EventCounter {
        final BoundedWalk source;
        long count = 0;
        long nextTime = -1;
        double elapsed = 0;

        EventCounter(double minRPM, double maxRPM, double stepSize) {
            source = new BoundedWalk(minRPM, maxRPM, stepSize);
        }

        /**
         *
         * @param ts The current elapsed time in milliseconds
         * @return null if no event is due yet, else a pair of the cumulative event count and the
         * cumulative event time in 1/1024 second units
         */
        public Pair<Long, Long> nextEvent(long ts) {
            // The first call anchors the schedule at the current time, so it always yields an
            // event with count 0 and time 0.
            if (nextTime == -1) {
                nextTime = ts;
            }

            Pair<Long, Long> eventParams = null;
            // Emits at most one event per call; if several intervals have passed, the rest come on
            // later calls while nextTime catches up.
            if (ts >= nextTime) {
                double rpm = source.next();
                // Milliseconds per revolution; at 42 rpm, 60000 / 42 is about 1428.57.
                double xSecondsInFuture = 1 / rpm * 60 * 1000;
                // The pair is taken before the increments, so each event reports its own
                // cumulative count and time.
                eventParams = new Pair<>(count, Math.round(elapsed));
                count += 1;
                // Compound assignment to the long nextTime truncates the fraction, so 1428.57 adds
                // 1428 ms. Meanwhile elapsed keeps full precision: 1024 * 1428.57 / 1000 adds
                // about 1462.86, rounded only when reported.
                nextTime += xSecondsInFuture;
                elapsed += ((double) 1024) * xSecondsInFuture / 1000;
            }
            return eventParams;
        }
    }

    /**
     * Returns the current speed and the running total of speed over elapsed time.
     */
    private static class Accumulator {
        final BoundedWalk source;
        double total = 0;
        long lastTime = 0;

        Accumulator(double minSpeed, double maxSpeed, double stepSize) {
            source = new BoundedWalk(minSpeed, maxSpeed, stepSize);
        }

        /**
         * The walk advances on every call, but a call made while lastTime is 0 only records the
         * time. Later calls add the value times the seconds since the previous call; for example,
         * 1.0 over 1000 ms on a total of 0.5 gives 1.5.
         */
        Pair<Double, Double> advance(long ts) {
            double speed = source.next();
            if (lastTime > 0) {
                double duration = (ts - lastTime) / 1000.0;
                // Duration is converted from milliseconds to seconds, so speed 0.5 over 1000
                // ms adds 0.5.
                total += duration * speed;
            }
            // Updated on each call, so each interval is counted once even when calls come at
            // uneven spacing.
            lastTime = ts;
            return new Pair<>(speed, total);
        }
    }
}
