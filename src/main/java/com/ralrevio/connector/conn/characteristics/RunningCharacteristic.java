/*
 * Turns running speed and cadence packets into step rate, speed, stride length, distance and step
 * records, and posts each to its own listener set on the handler. Every optional field in a packet
 * is handled on its own. The first packet carrying a field creates that field's integrator or
 * counter and registers the matching capability. Later packets feed the same object, so totals and
 * averages run from that first sample. All of this happens inside synchronized(data), while
 * listener callbacks run later on the handler.
 */
package com.ralrevio.connector.conn.characteristics;

import app.units.Distance;
import app.units.Duration;
import app.units.RatePerSecond;
import app.units.Speed;
import app.units.Timestamp;

import app.wahoo.listeners.PowerListener;
import app.wahoo.listeners.ResistanceListener;
import app.wahoo.listeners.StrokeListener;
import app.wahoo.listeners.TemperatureListener;
import app.wahoo.listeners.TrainerStateListener;

import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.RunDistanceData;
import com.ralrevio.connector.capabilities.RunStepRateData;
import com.ralrevio.connector.capabilities.RunStepsData;
import com.ralrevio.connector.capabilities.SpeedDistanceData;
import com.ralrevio.connector.capabilities.StrideLengthData;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.RunningSpeedCadencePacket;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import logging.Logger2;

public class RunningCharacteristic extends CharacteristicHelper {

    private static final Logger2 LOG = new Logger2("RSCM_Helper");

    /**
     * Latest record and running accumulator for each measurement; each field is null until a
     * packet first carries its value, and clearState resets none of them.
     */
    private class RunningData {
        RunDistanceData distanceData;
        CodedValueAccumulator distanceCounter;
        RunStepsData stepsData;
        CodedValueAccumulator stepsCounter;
        RunStepRateData stepRateData;
        Integrator stepRateIntegrator;
        StrideLengthData strideData;
        SpeedDistanceData speedData;
        Integrator speedIntegrator;
    }

    private final RunningData data = new RunningData();

    /**
     * The listener sets are copy-on-write, so the handler can iterate them while other threads add
     * or remove entries. Each set uses the listener interface declared here and receives its run
     * record through that interface's callback.
     */
    private final Set<PowerListener> runDistanceListeners = new CopyOnWriteArraySet<>();

    private final Set<TemperatureListener> runSpeedListeners = new CopyOnWriteArraySet<>();

    private final Set<ResistanceListener> runStepRateListeners = new CopyOnWriteArraySet<>();

    private final Set<StrokeListener> runStepsListeners = new CopyOnWriteArraySet<>();

    private final Set<TrainerStateListener> runStrideListeners = new CopyOnWriteArraySet<>();

    public RunningCharacteristic(CharacteristicHost host) {
        super(host);
    }

    /**
     * Each notify method returns at once when its set is empty; otherwise it posts one runnable
     * that hands the same record object to every listener.
     */
    private void notifyRunDistance(final RunDistanceData runDistance) {
        LOG.trace("notifyRunDistanceData", runDistance);
        if (runDistanceListeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (PowerListener listener : runDistanceListeners) {
                    listener.onPowerData(runDistance);
                }
            }
        });
    }

    private void notifyRunSpeed(final SpeedDistanceData speedDistance) {
        LOG.trace("notifyRunSpeedData", speedDistance);
        if (runSpeedListeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (TemperatureListener listener : runSpeedListeners) {
                    listener.onTemperatureData(speedDistance);
                }
            }
        });
    }

    private void notifyRunStepRate(final RunStepRateData stepRate) {
        LOG.trace("notifyRunStepRateData", stepRate);
        if (runStepRateListeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ResistanceListener listener : runStepRateListeners) {
                    listener.onResistanceData(stepRate);
                }
            }
        });
    }

    private void notifyRunSteps(final RunStepsData runSteps) {
        LOG.trace("notifyRunStepsData", runSteps);
        if (runStepsListeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (StrokeListener listener : runStepsListeners) {
                    listener.onStrokeData(runSteps);
                }
            }
        });
    }

    private void notifyRunStride(final StrideLengthData strideLength) {
        LOG.trace("notifyRunStrideData", strideLength);
        if (runStrideListeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (TrainerStateListener listener : runStrideListeners) {
                    listener.onTrainerState(strideLength);
                }
            }
        });
    }

    /**
     * The packet's timestamp is read once and shared by every record built from this packet.
     */
    private void processRscmPacket(RunningSpeedCadencePacket packet) {

        synchronized (data) {
            final long millis = packet.getTimestamp();
            final Timestamp timestamp = Timestamp.fromMillis(millis);

            if (packet.hasInstantaneousCadence()) {
                // Handle step rate

                int cadence = packet.getInstantaneousCadence();
                // The first cadence sample seeds the integrator and registers RunStepRate; only
                // this null branch registers, so the capability is registered once.
                if (data.stepRateIntegrator == null) {
                    data.stepRateIntegrator = new Integrator(Integrator.RateType.PER_MINUTE, cadence, millis);
                    registerCapability(Capability.CapabilityType.RunStepRate);
                } else {
                    data.stepRateIntegrator.addSample(cadence, millis);
                }

                // The integrator works in steps per minute and each rate is converted to per
                // second, so 180 per minute becomes 3 per second.
                RatePerSecond stepRate = RatePerSecond.fromPerMinute(data.stepRateIntegrator.getLastRate());
                RatePerSecond averageStepRate = RatePerSecond.fromPerMinute(data.stepRateIntegrator.getAvgRate());
                double accumulatedSteps = data.stepRateIntegrator.getAccumulatedEvents();
                Duration accumulationPeriod = Duration.fromMillis(data.stepRateIntegrator.getElapsedTime());

                data.stepRateData = new RunStepRateData(timestamp,
                        stepRate,
                        averageStepRate,
                        accumulatedSteps,
                        accumulationPeriod);

                // Only the post happens while the data lock is held; the listener callbacks run
                // later on the handler.
                notifyRunStepRate(data.stepRateData);
            }

            if (packet.hasInstantaneousSpeed()) {
                // Handle speed

                double metersPerSecond = packet.getInstantaneousSpeed();
                if (data.speedIntegrator == null) {
                    // Speed is already per second, so the speed integrator's accumulated events
                    // are read directly as meters of distance.
                    data.speedIntegrator = new Integrator(Integrator.RateType.PER_SECOND, metersPerSecond, millis);
                    registerCapability(Capability.CapabilityType.RunSpeed);
                } else {
                    data.speedIntegrator.addSample(metersPerSecond, millis);
                }

                Speed speed = Speed.fromMps(data.speedIntegrator.getLastRate());
                Speed avgSpeed = Speed.fromMps(data.speedIntegrator.getAvgRate());
                Distance accumulatedDistance = Distance.fromMeters(data.speedIntegrator.getAccumulatedEvents());
                Duration accumulationTime = Duration.fromMillis(data.speedIntegrator.getElapsedTime());

                data.speedData = new SpeedDistanceData(timestamp,
                        speed,
                        avgSpeed,
                        accumulatedDistance,
                        accumulationTime);

                notifyRunSpeed(data.speedData);
            }

            if (packet.hasInstantaneousStrideLength()) {
                // Handle stride

                Distance strideLength = Distance.fromMeters(packet.getInstantaneousStrideLength());

                // Stride is passed through as one instantaneous value with the packet timestamp.
                data.strideData = new StrideLengthData(timestamp, strideLength);

                notifyRunStride(data.strideData);

                // Unlike the other fields, stride keeps no accumulator and calls
                // registerCapability on every packet that carries it.
                registerCapability(Capability.CapabilityType.RunStride);
            }

            if (packet.hasTotalDistance()) {
                // Handle distance

                final long totalDistance = packet.getTotalDistance();
                if (data.distanceCounter == null) {
                    // 4294967295 is the largest unsigned 32-bit value; it is passed as the third
                    // argument to both the distance counter and the steps counter.
                    data.distanceCounter = new CodedValueAccumulator(totalDistance, millis, 4294967295L);
                    registerCapability(Capability.CapabilityType.RunDistance);
                } else {
                    data.distanceCounter.update(totalDistance, millis);
                }

                // RSCM distance is in m/10
                Distance accumulatedDistance = Distance.fromMeters(data.distanceCounter.getTotal() / 10.0);
                // The raw total is divided by 10.0 before conversion, so 12345 becomes 1234.5 m;
                // the period is the counter's elapsed time.
                Duration accumulationPeriod = Duration.fromMillis(data.distanceCounter.getElapsed());

                data.distanceData = new RunDistanceData(timestamp,
                        accumulatedDistance,
                        accumulationPeriod);

                notifyRunDistance(data.distanceData);
            }

            if (packet.hasElapsedTime()) {
                // Handle steps

                final long elapsedTime = packet.getElapsedTime();
                // The steps counter is fed from the packet's elapsed-time field, and its total is
                // reported unchanged as the step count.
                if (data.stepsCounter == null) {
                    data.stepsCounter = new CodedValueAccumulator(elapsedTime, millis, 4294967295L);
                    registerCapability(Capability.CapabilityType.RunSteps);
                } else {
                    data.stepsCounter.update(elapsedTime, millis);
                }

                long accumulatedSteps = data.stepsCounter.getTotal();
                Duration accumulationPeriod = Duration.fromMillis(data.stepsCounter.getElapsed());

                data.stepsData = new RunStepsData(timestamp,
                        accumulatedSteps,
                        accumulationPeriod);

                notifyRunSteps(data.stepsData);
            }
        }
    }

    /**
     * Any packet type other than RSCM_Packet is ignored.
     */
    @Override
    public void onPacket(Packet packet) {
        if (packet.isType(Packet.Type.RSCM_Packet)) {
            processRscmPacket((RunningSpeedCadencePacket) packet);
        }
    }

    @Override
    protected void clearState() {
        // Clears only the listener sets; the accumulators in data survive, so a later packet
        // continues the existing totals.
        runDistanceListeners.clear();
        runSpeedListeners.clear();
        runStepRateListeners.clear();
        runStepsListeners.clear();
        runStrideListeners.clear();
    }

}
