/*
 * Reads an ANT+ bike power sensor through AntPlusBikePowerPcc and turns its events into
 * CPMMStandardPacket objects. startSubscription requests access, and once access arrives
 * pccListener registers two characteristic helpers and subscribes seven listeners. The raw
 * listeners only update shared fields for power, torque, wheel and crank data. The pedal balance
 * and calculated power listeners call sendPacket, which packs whichever fields are set and
 * dispatches the packet. TorqueAccumulator pairs raw crank-torque-frequency counts with calculated
 * torque that carries the same estimated timestamp, and feeds the running sum back through
 * setTorque.
 */
package zalreto;

import android.content.Context;
import android.os.Handler;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.connector.capabilities.BikeTorque.TorqueSource;
import com.ralrevio.connector.conn.characteristics.CPMCPA_Helper;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;

import devices.factory.AbstractDevice;
import antdevice.AntDeviceHelper;
import logging.Logger2;

import java.math.BigDecimal;
import java.util.EnumSet;

public class ZalreToBikePowerConnection extends ZalreToSensorConnection {
    private static final Logger2 LOG = new Logger2("ZalreToBikePowerSensor");

    // Used to communicate information to this thread
    private final Handler handler = new Handler();

    private final TorqueAccumulator torqueAccumulator = new TorqueAccumulator();

    // The base CPMM packet fields
    private long lastEventTime = -1;
    /**
     * Stays -1 until a power value arrives, and sendPacket sends it as it is.
     */
    private int power = -1;

    // pedal power balance
    boolean balanceValid = false;
    /**
     * Null keeps pedal balance out of the packet; balanceValid only matters once it is set.
     */
    Float pedalBalance = null;

    // Accumulated torque
    Integer rawTorque = null;
    /**
     * Records whether rawTorque came from crank or wheel data; the last setTorque call wins.
     */
    TorqueSource torqueSource = TorqueSource.UNKNOWN;

    // Wheel torque fields
    Long wheelEventTime = null;
    /**
     * Written in the same callback as wheelEventTime, which alone decides whether wheel data is
     * sent.
     */
    Integer wheelTorque = null;

    // Crank torque fields
    Integer crankCount = null;
    /**
     * Written by both the raw crank torque listener and the CTF listener, so the latest of either
     * is sent; crankCount alone decides whether crank data is sent.
     */
    Integer crankValue = null;

    public ZalreToBikePowerConnection(Context context,
                                      ANTSensorConnectionParams params,
                                      AbstractDevice.DeviceListener deviceListener) {
        super(context, params, deviceListener);
    }

    @Override
    protected void startSubscription(Context context) {
        // The access result arrives later at pccListener; the channel number comes from the base
        // class and the search proximity threshold from AntDeviceHelper.
        AntPlusBikePowerPcc.requestAccess(context, getChannelNumber(), AntDeviceHelper.getSearchProximityThreshold(context), pccListener, getDeviceStateReceiver());
    }

    /**
     * Callers below check the result for null before using it.
     */
    public AntPlusBikePowerPcc getPcc() {
        return (AntPlusBikePowerPcc) findPcc(AntPlusBikePowerPcc.class);
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    //
    // LISTENERS
    //
    // ////////////////////////////////////////////////////////////////////////////////////////////

    private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc> pccListener = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc>() {

        @Override
        public void onResultReceived(AntPlusBikePowerPcc result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
            // The base class sees every result first; helpers and subscriptions follow only when a
            // pcc was actually granted.
            onAccessResult(result, resultCode, initialDeviceState);

            if (result != null) {
                // Register helpers
                com.ralrevio.connector.conn.characteristics.CyclingPowerHelper cyclingPowerHelper = new com.ralrevio.connector.conn.characteristics.CyclingPowerHelper(getCharacteristicsHost());
                registerHelper(cyclingPowerHelper);

                CPMCPA_Helper cpmcpaHelper = new CPMCPA_Helper(getCharacteristicsHost(), result);
                registerHelper(cpmcpaHelper);

                // Subscribe for other data
                LOG.info("Subscribing for Raw Crank Torque Data Event");
                // The listener fields are declared after pccListener, but they are read here only
                // when the callback runs, after construction has set them all.
                result.subscribeRawCrankTorqueDataEvent(crankTorqueListener);

                LOG.info("Subscribing for Raw Wheel Torque Data Event");
                result.subscribeRawWheelTorqueDataEvent(wheelTorqueListener);

                LOG.info("Subscribing for Raw Crank Torque Frequency (CTF) Data Event");
                result.subscribeRawCtfDataEvent(crankTorqueFreqListener);

                LOG.info("Subscribing for Raw Power Only Data Event");
                result.subscribeRawPowerOnlyDataEvent(powerOnlyListener);

                LOG.info("Subscribing for Pedal Power Balance Event");
                result.subscribePedalPowerBalanceEvent(pedalBalanceListener);

                LOG.info("Subscribing for Calculated Power Event");
                result.subscribeCalculatedPowerEvent(calculatedPowerListener);

                LOG.info("Subscribing for Calculated Torque Event");
                result.subscribeCalculatedTorqueEvent(calculatedTorqueListener);
            }
        }
    };

    private final AntPlusBikePowerPcc.IRawCrankTorqueDataReceiver crankTorqueListener = new AntPlusBikePowerPcc.IRawCrankTorqueDataReceiver() {

        // Holds the last event count seen, -1 before the first event.
        private long lastTimestamp = -1;

        @Override
        public void onNewRawCrankTorqueData(long estTimestamp,
                             EnumSet<EventFlag> eventFlags, long count, long revs, BigDecimal calibrations, BigDecimal value) {

            // Repeated broadcasts with the same event count are ignored, so each crank event sets
            // torque once.
            if (count != this.lastTimestamp) {
                this.lastTimestamp = count;
                // Set the crank information
                setTorque(value,TorqueSource.CRANK);

                // The cast to int keeps only the low 32 bits of the revolution count.
                crankCount = (int) revs;
                crankValue = ZalreToSensorConnection.toFixedPoint1024(calibrations);

            }
        }
    };

    private final AntPlusBikePowerPcc.IRawWheelTorqueDataReceiver wheelTorqueListener = new AntPlusBikePowerPcc.IRawWheelTorqueDataReceiver() {
        private long lastTimestamp = -1;

        @Override
        public void onNewRawWheelTorqueData(long estTimestamp,
                             EnumSet<EventFlag> eventFlags, long count, long timestamp, BigDecimal torque, BigDecimal value) {
            // Same count-based filtering as the crank listener, with its own last count.
            if (count != this.lastTimestamp) {
                this.lastTimestamp = count;
                // Set the wheel information
                setTorque(value,TorqueSource.WHEEL);

                // wheelEventTime is what makes sendPacket include wheel data.
                wheelEventTime = timestamp;

                wheelTorque = ZalreToSensorConnection.toFixedPoint1024(torque);
            }
        }
    };
    private final AntPlusBikePowerPcc.IRawCtfDataReceiver crankTorqueFreqListener = new AntPlusBikePowerPcc.IRawCtfDataReceiver() {

        private long lastTimestamp = -1;

        @Override
        public void onNewRawCtfData(long estTimestamp,
                             EnumSet<EventFlag> eventFlags, long count, BigDecimal slope, BigDecimal offset, long timestamp) {
            // For CTF data the event count itself is used as the crank count.
            if ( count != lastTimestamp) {
                lastTimestamp = count;
                // Set the crank information
                crankCount = (int)count;
                crankValue = ZalreToSensorConnection.toFixedPoint1024(offset);

            }
            // Called for every event, repeats included, because the accumulator matches each raw
            // count against calculated torque by estimated timestamp.
            torqueAccumulator.setRawCtfData(estTimestamp, count);
        }
    };

    private final AntPlusBikePowerPcc.ICalculatedTorqueReceiver calculatedTorqueListener = new AntPlusBikePowerPcc.ICalculatedTorqueReceiver() {

        @Override
        public void onNewCalculatedTorque(long estTimestamp,
                             EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource, BigDecimal calculatedTorque) {
            // Only CTF-derived torque is accumulated; a calibration request is only logged, and
            // any other data source makes the listener remove itself.
            switch (dataSource) {
                case CTF_DATA:
                case INITIAL_VALUE_CTF_DATA:
                    torqueAccumulator.setCalculatedTorque(estTimestamp, calculatedTorque);
                    break;
                case INVALID_CTF_CAL_REQ:
                    LOG.info("Calibration required before torque can be calculated");
                    break;
                default:
                    // The unsubscribe is posted to the handler, which is bound to the Looper of
                    // the thread that built this connection, so it does not run inside the plugin
                    // callback; subscribing null detaches the listener.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            AntPlusBikePowerPcc pcc = getPcc();
                            if (pcc != null) {
                                LOG.info("Unsubscribing from Calculated Torque Event");
                                pcc.subscribeCalculatedTorqueEvent(null);
                            }
                        }
                    });
            }
        }
    };

    private final AntPlusBikePowerPcc.IRawPowerOnlyDataReceiver powerOnlyListener = new AntPlusBikePowerPcc.IRawPowerOnlyDataReceiver() {

        @Override
        public void onNewRawPowerOnlyData(long estTimestamp,
                             EnumSet<EventFlag> eventFlags, long timestamp, int pwr, long accumulatedPower) {
            // Events that repeat the last event time are dropped; power is not sent here but goes
            // out with the next balance or calculated power packet.
            if (timestamp != lastEventTime) {
                lastEventTime = timestamp;
                power = pwr;
            }
        }
    };

    private final AntPlusBikePowerPcc.IPedalPowerBalanceReceiver pedalBalanceListener = new AntPlusBikePowerPcc.IPedalPowerBalanceReceiver() {
        // Shadows the outer lastEventTime and holds the power-only event time that has already
        // been answered.
        private long lastEventTime = -1;

        @Override
        public void onNewPedalPowerBalance(long timestamp, EnumSet<EventFlag> eventFlags, boolean valid, int pedalPowerRightPercent) {
            // At most one balance packet goes out per new power-only event: after power event time
            // 10, the first balance event sends and later ones are skipped until the time changes.
            // Before any power-only event both values are -1 and nothing is sent.
            if (this.lastEventTime != ZalreToBikePowerConnection.this.lastEventTime) {
                this.lastEventTime = ZalreToBikePowerConnection.this.lastEventTime;

                // Setup pedal balance
                if (pedalPowerRightPercent < 0) {
                    // A negative right-side percentage marks balance as unavailable and drops it
                    // from the packet.
                    balanceValid = false;
                    pedalBalance = null;
                } else {
                    balanceValid = valid;
                    // Stored as the left share; a right percentage of 48 gives 52.0.
                    pedalBalance = 100.0f - pedalPowerRightPercent;
                }

                // Send the packet now
                sendPacket();
            }
        }
    };

    private final AntPlusBikePowerPcc.ICalculatedPowerReceiver calculatedPowerListener = new AntPlusBikePowerPcc.ICalculatedPowerReceiver() {

        @Override
        public void onNewCalculatedPower(long estTimestamp,
                             EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource, BigDecimal calculatedPower) {
            // Only CTF-derived power updates power; as with torque, any other source unsubscribes
            // this listener through the handler.
            switch (dataSource) {
                case CTF_DATA:
                case INITIAL_VALUE_CTF_DATA:
                    // intValue drops the fraction, so 251.7 watts becomes 251.
                    int pwr = calculatedPower.intValue();
                    if (pwr < 0) {
                        LOG.info("Invalid calculated power (" + calculatedPower + ")");
                    } else {
                        ZalreToBikePowerConnection.this.power = pwr;
                        // Valid calculated power is sent at once, together with the current
                        // balance, torque, wheel and crank fields.
                        sendPacket();
                    }
                    break;
                case INVALID_CTF_CAL_REQ:
                    LOG.info("Calibration required before power can be calculated");
                    break;
                default:
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AntPlusBikePowerPcc pcc = getPcc();
                            if (pcc != null) {
                                LOG.info("Unsubscribing from Calculated Power Event");
                                pcc.subscribeCalculatedPowerEvent(null);
                            }
                        }
                    });
            }
        }
    };

    // ////////////////////////////////////////////////////////////////////////////////////////////
    //
    // UTILITIES
    //
    // ////////////////////////////////////////////////////////////////////////////////////////////

    private void setTorque(BigDecimal value,TorqueSource source) {
        // Torque is scaled by 32 and truncated; 1.03 becomes 32.96 and then 32.
        rawTorque = value.multiply(new BigDecimal(32)).intValue();
        torqueSource = source;
    }

    private void sendPacket() {
        // Stamped with the current wall-clock time; power is -1 if no value has been received yet.
        com.ralrevio.connector.packets.CPMMStandardPacket packet = new com.ralrevio.connector.packets.CPMMStandardPacket(System.currentTimeMillis(), power);

        // Set the pedal power balance
        if (pedalBalance != null) packet.withPedalPowerBalance(balanceValid, pedalBalance);

        // Set the accumulated torque
        if (rawTorque != null) packet.withAccumulatedTorque(rawTorque, torqueSource);

        // Set the Wheel information
        if (wheelEventTime != null) packet.withWheelData(wheelEventTime, wheelTorque);

        // Set the crank information
        if (crankCount != null) packet.withCrankData(crankCount, crankValue);

        // Dispatch for processing
        dispatchPacket(packet);
    }

    /**
     * Sums the calculated crank torque over the raw CTF event counts.
     */
    private class TorqueAccumulator {
        /**
         * Also serves as the lock for both setters below.
         */
        private final AccumulatorState state = new AccumulatorState();

        private class AccumulatorState {
            long rawCount = 0;
            BigDecimal accumulatedTorque = BigDecimal.ZERO;

            /**
             * -1 means no baseline count has been taken yet.
             */
            long lastCount = -1;
            /**
             * Estimated timestamp of the last raw or calculated event; a second event with the
             * same value triggers an update.
             */
            long lastTimestamp = -1;

            BigDecimal calculatedTorque = BigDecimal.ZERO;

            /**
             * Multiplies the calculated torque by the number of new events and adds it to the sum.
             */
            private void updateAccumulatedTorque() {
                // Nothing is added while no calculated torque is present or while the raw count
                // has not moved since the last update.
                if (calculatedTorque != null && lastCount != rawCount) {
                    // The first update only takes the baseline: the sum starts at one calculated
                    // value, not multiplied by any count.
                    if (-1 == lastCount) {
                        lastCount = rawCount;
                        accumulatedTorque = calculatedTorque;
                    } else {
                        // Example: last count 10, raw count 13 and calculated torque 2.5 add 3 ×
                        // 2.5 = 7.5 to the sum.
                        long eventCount = rawCount - lastCount;
                        lastCount = rawCount;

                        accumulatedTorque = accumulatedTorque.add(calculatedTorque.multiply(new BigDecimal(eventCount)));

                        LOG.verbose("TorqueAccumulator.updateAccumulatedTorque: Using " + state.calculatedTorque + " for " + eventCount + " events.");
                    }

                    // Update the crank torque with the new total
                    createCrankTorquePacket(state.accumulatedTorque);
                }
            }
        }

        /**
         * Only stores the total as crank torque through setTorque; it goes out with the next
         * sendPacket.
         */
        private void createCrankTorquePacket(BigDecimal accumulatedTorque) {
            LOG.verbose("TorqueAccumulator.createCrankTorquePacket: " + accumulatedTorque);

            setTorque(accumulatedTorque,TorqueSource.CRANK);
        }

        /**
         * This is the accumulated information from the sensor
         */
        void setRawCtfData(long estTimestamp, long rawEventCount) {
            synchronized (this.state) {
                LOG.verbose("TorqueAccumulator.setRawCtfData: " + estTimestamp + ":" + rawEventCount);

                this.state.rawCount = rawEventCount;
                // Updates when this event's estimated timestamp equals the last one recorded,
                // meaning its calculated or raw partner has already arrived; otherwise it records
                // the timestamp and waits. Example: CTF at 100 records 100, then calculated torque
                // at 100 triggers the sum.
                if (estTimestamp == this.state.lastTimestamp) {
                    this.state.updateAccumulatedTorque();
                } else {
                    this.state.lastTimestamp = estTimestamp;
                }
            }
        }

        /**
         * This is the calculated torque
         */
        void setCalculatedTorque(long estTimestamp, BigDecimal calculatedTorque) {
            synchronized (this.state) {
                LOG.verbose("TorqueAccumulator.setCalculatedTorque: " + estTimestamp + ":" + calculatedTorque);

                this.state.calculatedTorque = calculatedTorque;
                // Same pairing rule as setRawCtfData; the torque is stored before the check, so a
                // matching pair uses the newest value.
                if (estTimestamp == this.state.lastTimestamp) {
                    this.state.updateAccumulatedTorque();
                } else {
                    this.state.lastTimestamp = estTimestamp;
                }
            }
        }
    }
}
