/*
 * Extends the revolution helper with decoding of cycling power packets. onPacket lets the parent
 * handle revolution data first, then passes the two power packet types to processCpmmPacket, which
 * turns each present field into a data object, keeps it in CyclingPowerState and posts it to one
 * listener set. Accumulated torque becomes a running total with elapsed time through a
 * CodedValueAccumulator that persists across packets; the other fields are taken as reported.
 * clearState empties these listener sets together with the parent's.
 */
package com.ralrevio.connector.conn.characteristics;

import app.units.Angle;
import app.units.Duration;
import app.units.Energy;
import app.units.Force;
import app.units.Power;
import app.units.Timestamp;
import app.units.Torque;

import app.wahoo.listeners.CalorieListener;
import app.wahoo.listeners.ClimbListener;
import app.wahoo.listeners.GearListener;
import app.wahoo.listeners.PedalPowerBalanceData;
import app.wahoo.listeners.PedalPowerBalanceListener;
import app.wahoo.listeners.PedalPowerContributionData;
import app.wahoo.listeners.PedalPowerContributionListener;
import app.wahoo.listeners.PowerDataListener;
import app.wahoo.listeners.SpeedListener;

import com.ralrevio.connector.capabilities.BikeDeadSpotAnglesData;
import com.ralrevio.connector.capabilities.BikeEnergyData;
import com.ralrevio.connector.capabilities.BikeExtremeMagnitudesData;
import com.ralrevio.connector.capabilities.BikePowerData;
import com.ralrevio.connector.capabilities.BikeTorqueData;
import com.ralrevio.connector.packets.CPMMStandardPacket;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.TorquePacket;

import logging.Logger2;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Adds cycling power decoding on top of crank and wheel revolution handling. Each CPMM field
 * present in a packet is stored in state, posted to its listeners, and registers its capability
 * the first time it is seen.
 */
public class CyclingPowerHelper extends CrankWheelRevsHelper implements com.ralrevio.connector.capabilities.BikePower, com.ralrevio.connector.capabilities.BikeTorque {

    private static final Logger2 logger = new Logger2("CPMM_Helper");

    /**
     * Receives dead-spot angle data through onSpeedData.
     */
    private final CopyOnWriteArraySet<SpeedListener> deadSpotAnglesListeners;

    /**
     * Receives accumulated energy data through onClimbData.
     */
    private final CopyOnWriteArraySet<ClimbListener> energyListeners;

    /**
     * Receives extreme magnitudes data through onGearData.
     */
    private final CopyOnWriteArraySet<GearListener> extremeMagnitudesListeners;

    private final CopyOnWriteArraySet<PedalPowerBalanceListener> pedalPowerBalanceListeners;

    private final CopyOnWriteArraySet<PedalPowerContributionListener> pedalPowerContributionListeners;

    /**
     * Receives instantaneous power through onCalorieData; it is filled by
     * addListener(CalorieListener).
     */
    private final CopyOnWriteArraySet<CalorieListener> powerListeners;

    /**
     * Receives torque totals through onPowerUpdate; it is filled by
     * addListener(PowerDataListener).
     */
    private final CopyOnWriteArraySet<PowerDataListener> torqueListeners;

    private final CyclingPowerState state;

    public CyclingPowerHelper(CharacteristicHost host) {
        super(host);

        this.deadSpotAnglesListeners = new CopyOnWriteArraySet();
        this.energyListeners = new CopyOnWriteArraySet();
        this.extremeMagnitudesListeners = new CopyOnWriteArraySet();
        this.pedalPowerBalanceListeners = new CopyOnWriteArraySet();
        this.pedalPowerContributionListeners = new CopyOnWriteArraySet();
        this.powerListeners = new CopyOnWriteArraySet();
        this.torqueListeners = new CopyOnWriteArraySet();
        // Every stored field starts null and stays null until its data first arrives.
        this.state = new CyclingPowerState();
    }

    private void notifyPedalPowerBalance(final PedalPowerBalanceData data) {
        logger.i("notifyBikePedalPowerBalanceData", data);
        // As in each notify method here, the data is logged but nothing is posted when the set is
        // empty.
        if (this.pedalPowerBalanceListeners.isEmpty()) {
            return;
        }
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // The iterator walks a snapshot of the copy-on-write set, so a listener can add or
                // remove itself during its callback.
                Iterator iterator = CyclingPowerHelper.this.pedalPowerBalanceListeners.iterator();
                while (iterator.hasNext()) {
                    PedalPowerBalanceListener listener = (PedalPowerBalanceListener) iterator.next();
                    listener.onPedalPowerBalanceData(data);
                }
            }
        });
    }

    private void notifyPedalPowerContribution(final PedalPowerContributionData data) {
        logger.i("notifyBikePedalPowerContributionData", data);
        if (this.pedalPowerContributionListeners.isEmpty()) {
            return;
        }
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = CyclingPowerHelper.this.pedalPowerContributionListeners.iterator();
                while (iterator.hasNext()) {
                    PedalPowerContributionListener listener = (PedalPowerContributionListener) iterator.next();
                    listener.onPedalPowerContributionData(data);
                }
            }
        });
    }

    private void notifyDeadSpotAngles(final BikeDeadSpotAnglesData data) {
        logger.i("notifyBikeDeadSpotAnglesData", data);
        if (this.deadSpotAnglesListeners.isEmpty()) {
            return;
        }
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = CyclingPowerHelper.this.deadSpotAnglesListeners.iterator();
                while (iterator.hasNext()) {
                    SpeedListener listener = (SpeedListener) iterator.next();
                    listener.onSpeedData(data);
                }
            }
        });
    }

    private void notifyEnergy(final BikeEnergyData data) {
        logger.i("notifyBikeEnergyData", data);
        if (this.energyListeners.isEmpty()) {
            return;
        }
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = CyclingPowerHelper.this.energyListeners.iterator();
                while (iterator.hasNext()) {
                    ClimbListener listener = (ClimbListener) iterator.next();
                    listener.onClimbData(data);
                }
            }
        });
    }

    private void notifyExtremeMagnitudes(final BikeExtremeMagnitudesData data) {
        logger.i("notifyBikeExtremeMagnitudesData", data);
        if (this.extremeMagnitudesListeners.isEmpty()) {
            return;
        }
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = CyclingPowerHelper.this.extremeMagnitudesListeners.iterator();
                while (iterator.hasNext()) {
                    GearListener listener = (GearListener) iterator.next();
                    listener.onGearData(data);
                }
            }
        });
    }

    private void notifyPower(final BikePowerData data) {
        logger.i("notifyBikePowerData", data);
        if (this.powerListeners.isEmpty()) {
            return;
        }
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = CyclingPowerHelper.this.powerListeners.iterator();
                while (iterator.hasNext()) {
                    CalorieListener listener = (CalorieListener) iterator.next();
                    listener.onCalorieData(data);
                }
            }
        });
    }

    private void notifyTorque(final BikeTorqueData data) {
        logger.i("notifyBikeTorqueData", data);
        if (this.torqueListeners.isEmpty()) {
            return;
        }
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = CyclingPowerHelper.this.torqueListeners.iterator();
                while (iterator.hasNext()) {
                    PowerDataListener listener = (PowerDataListener) iterator.next();
                    listener.onPowerUpdate(data);
                }
            }
        });
    }

    /**
     * Runs entirely under the state lock so the stored values from one packet are never
     * interleaved with another's. Instantaneous power is always present, so BikePower is stored
     * and registered on every packet.
     */
    private void processCpmmPacket(TorquePacket packet) {
        synchronized (this.state) {
            long timestamp = packet.getTimestamp();
            Timestamp timestampObj = Timestamp.fromMillis(timestamp);
            // The same Power object is shared with the balance and contribution data built from
            // this packet.
            Power powerW = Power.fromWatts(packet.getInstantaneousPowerWatts());
            this.state.power = new BikePowerData(timestampObj, powerW);
            // A listener task is posted before the registration task on the same handler, and the
            // handler runs posts in order, so with listeners present the first power data is
            // delivered ahead of the host's capability notice.
            notifyPower(this.state.power);
            registerCapability(CapabilityType.BikePower);
            if (packet.hasPedalPowerBalance()) {
                float pedalPowerBalance = packet.getPedalPowerBalance();
                this.state.pedalPowerBalance = new PedalPowerBalanceData(timestampObj, powerW, pedalPowerBalance);
                notifyPedalPowerBalance(this.state.pedalPowerBalance);
                registerCapability(CapabilityType.BikePedalPowerBalance);
                // Contribution is reported only when balance is present and its flag is also set,
                // and it reuses the balance value.
                if (packet.hasPedalPowerBalanceFlag()) {
                    this.state.pedalPowerContribution = new PedalPowerContributionData(timestampObj, powerW, pedalPowerBalance);
                    notifyPedalPowerContribution(this.state.pedalPowerContribution);
                    registerCapability(CapabilityType.BikePedalPowerContribution);
                }
            }
            if (packet.hasAccumulatedTorque()) {
                int accumulatedTorque = packet.getAccumulatedTorque();
                // The first torque reading only seeds the accumulator, so the reported total
                // starts at zero and grows with later readings.
                if (this.state.torqueAccumulator == null) {
                    this.state.torqueAccumulator = new CodedValueAccumulator((long) accumulatedTorque, timestamp, 65535L);
                } else {
                    this.state.torqueAccumulator.update((long) accumulatedTorque, timestamp);
                }
                // Raw units are 1/32 N·m: readings 100 then 164 give a delta of 64 and a total of
                // 2.0 N·m; a wrap from 65500 to 30 adds (30 - 65500) & 65535 = 66 units.
                Torque totalTorque = Torque.fromNewtonMeters(((double) this.state.torqueAccumulator.getTotal()) / 32.0d);
                // Elapsed time runs from the timestamp of the seeding packet to this packet's
                // timestamp.
                Duration elapsedTime = Duration.fromMillis(this.state.torqueAccumulator.getElapsed());
                this.state.torque = new BikeTorqueData(timestampObj, totalTorque, elapsedTime, packet.getTorqueSource());
                notifyTorque(this.state.torque);
                registerCapability(CapabilityType.BikeTorque);
            }
            // The remaining fields come only from the standard packet type; the other power packet
            // type stops after torque.
            if (packet instanceof CPMMStandardPacket) {
                CPMMStandardPacket cpmmPacket = (CPMMStandardPacket) packet;
                boolean hasTopDeadSpot = cpmmPacket.hasTopDeadSpot();
                boolean hasBottomDeadSpot = cpmmPacket.hasBottomDeadSpot();
                if (hasTopDeadSpot || hasBottomDeadSpot) {
                    // Both angles are read even when only one flag is set; the unflagged angle
                    // becomes null in the data object.
                    int topDeadSpotAngle = cpmmPacket.getTopDeadSpotAngle();
                    int bottomDeadSpotAngle = cpmmPacket.getBottomDeadSpotAngle();
                    Angle topDeadSpot = hasTopDeadSpot ? Angle.fromDegrees(topDeadSpotAngle) : null;
                    Angle bottomDeadSpot = hasBottomDeadSpot ? Angle.fromDegrees(bottomDeadSpotAngle) : null;
                    this.state.deadSpotAngles = new BikeDeadSpotAnglesData(timestampObj, topDeadSpot, bottomDeadSpot);
                    notifyDeadSpotAngles(this.state.deadSpotAngles);
                    registerCapability(CapabilityType.BikeDeadSpotAngles);
                }
                if (cpmmPacket.hasAccumulatedEnergy()) {
                    // The accumulated value is taken as kilojoules.
                    Energy energy = Energy.fromKilojoules(cpmmPacket.getAccumulatedEnergy());
                    this.state.energy = new BikeEnergyData(timestampObj, energy);
                    notifyEnergy(this.state.energy);
                    registerCapability(CapabilityType.BikeEnergy);
                }
                boolean hasAngle = cpmmPacket.hasExtremeAngles();
                boolean hasForce = cpmmPacket.hasExtremeForce();
                boolean hasTorque = cpmmPacket.hasExtremeTorque();
                // Any one of the three flags is enough to publish; each unflagged minimum and
                // maximum pair is null.
                if (hasAngle || hasForce || hasTorque) {
                    int minimumAngle = cpmmPacket.getMinimumAngle();
                    int maximumAngle = cpmmPacket.getMaximumAngle();
                    int maximumForce = cpmmPacket.getMaximumForce();
                    int minimumForce = cpmmPacket.getMinimumForce();
                    double maximumTorque = cpmmPacket.getMaximumTorque();
                    double minimumTorque = cpmmPacket.getMinimumTorque();
                    Angle minimumAngleObj = hasAngle ? Angle.fromDegrees(minimumAngle) : null;
                    Angle maximumAngleObj = hasAngle ? Angle.fromDegrees(maximumAngle) : null;
                    Force maximumForceObj = hasForce ? Force.fromNewtons(maximumForce) : null;
                    Force minumumForceObj = hasForce ? Force.fromNewtons(minimumForce) : null;
                    Torque maximumTorqueObj = hasTorque ? Torque.fromNewtonMeters(maximumTorque) : null;
                    Torque minimumTorqueObj = hasTorque ? Torque.fromNewtonMeters(minimumTorque) : null;
                    // The constructor takes maximum force before minimum force, unlike the angle
                    // and torque pairs.
                    this.state.extremeMagnitudes = new BikeExtremeMagnitudesData(timestampObj, minimumAngleObj, maximumAngleObj, maximumForceObj, minumumForceObj, maximumTorqueObj, minimumTorqueObj);
                    notifyExtremeMagnitudes(this.state.extremeMagnitudes);
                    registerCapability(CapabilityType.BikeExtremeMagnitudes);
                }
            }
        }
    }

    @Override
    public void onPacket(Packet packet) {
        super.onPacket(packet);
        // Only these two packet types reach processCpmmPacket, and both must be TorquePacket
        // instances or the cast throws ClassCastException.
        if (packet.isType(Packet.Type.CPMM_StandardPacket) || packet.isType(Packet.Type.CPMM_WahooPacket)) {
            processCpmmPacket((TorquePacket) packet);
        }
    }

    @Override
    protected void clearState() {
        // super.clearState empties the crank and wheel listener sets, so a reset drops every
        // listener this helper holds.
        super.clearState();
        this.deadSpotAnglesListeners.clear();
        this.energyListeners.clear();
        this.extremeMagnitudesListeners.clear();
        this.powerListeners.clear();
        this.torqueListeners.clear();
        this.pedalPowerBalanceListeners.clear();
        this.pedalPowerContributionListeners.clear();
    }

    private static class CyclingPowerState {
        /**
         * The accumulator is never nulled, including by clearState, so torque totals carry on
         * across a reset.
         */
        CodedValueAccumulator torqueAccumulator;

        BikeDeadSpotAnglesData deadSpotAngles;

        BikeEnergyData energy;

        BikeExtremeMagnitudesData extremeMagnitudes;

        PedalPowerBalanceData pedalPowerBalance;

        PedalPowerContributionData pedalPowerContribution;

        /**
         * Each field holds the latest data object of its kind and is written only under the state
         * lock in processCpmmPacket.
         */
        BikePowerData power;

        BikeTorqueData torque;
    }

    @Override
    public void addListener(CalorieListener listener) {
        // Listeners added here are the ones that receive BikePowerData.
        this.powerListeners.add(listener);
    }

    @Override
    public void removeListener(CalorieListener listener) {
        this.powerListeners.remove(listener);
    }

    @Override
    public void addListener(app.wahoo.listeners.PowerDataListener listener) {
        torqueListeners.add(listener);
    }

    @Override
    public void removeListener(app.wahoo.listeners.PowerDataListener listener) {
        torqueListeners.remove(listener);
    }
}
