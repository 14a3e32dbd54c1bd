/*
 * Derives crank and wheel rates from cumulative revolution counts and event times carried by
 * packets. onPacket routes a packet to the crank path, the wheel path or both, and each path keeps
 * its own accumulator and RolloverTimestamp in the shared state, locked for the whole packet. A
 * path's first reading only seeds those objects and reports zero rate. Later readings with a new
 * event time yield rate, total revolutions and elapsed time, or reseed the path when the implied
 * rate is implausible. Results are posted to listeners on the handler and register the CrankRevs
 * or WheelRevs capability.
 */
package com.ralrevio.connector.conn.characteristics;

import app.units.Cadence;
import app.units.Duration;
import app.units.Timestamp;

import app.wahoo.listeners.CrankListener;
import app.wahoo.listeners.WheelListener;

import com.ralrevio.connector.capabilities.CrankRevsData;
import com.ralrevio.connector.capabilities.WheelData;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.RolloverTimestamp;

import logging.Logger2;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

import cycling.CrankWheelRevolutions;
import cycling.ValueLimits;

public abstract class CrankWheelRevsHelper extends CharacteristicHelper implements com.ralrevio.connector.capabilities.CrankRevs, com.ralrevio.connector.capabilities.WheelRevs {

    private static final Logger2 logger = new Logger2("CrankWheelRevsHelper");

    /**
     * Holds WheelListener instances, which the crank path notifies through onWheelData.
     */
    private final CopyOnWriteArraySet<WheelListener> crankRevsListeners;

    /**
     * Holds CrankListener instances, which the wheel path notifies through onCrankData.
     */
    private final CopyOnWriteArraySet<CrankListener> wheelRevsListeners;

    private final CrankWheelRevsState state;

    /**
     * Every field is read and written only under a lock on this object; a null tracker marks a
     * path that has not yet seen its first reading.
     */
    private static class CrankWheelRevsState {
        CrankRevsData crankRevsData;

        RolloverTimestamp crankRevsTracker;

        /**
         * Last crank rate in revolutions per minute, stored after the product-specific rescaling
         * below.
         */
        int cadence;

        CodedValueAccumulator crankAccumulator;

        WheelData wheelRevsData;

        RolloverTimestamp wheelRevsTracker;

        /**
         * Last wheel rate in revolutions per minute.
         */
        int speed;

        CodedValueAccumulator wheelAccumulator;

        private CrankWheelRevsState() {
        }
    }

    public CrankWheelRevsHelper(CharacteristicHost host) {
        super(host);
        this.crankRevsListeners = new CopyOnWriteArraySet<WheelListener>();
        this.wheelRevsListeners = new CopyOnWriteArraySet<CrankListener>();
        this.state = new CrankWheelRevsState();
    }

    private void notifyCrankRevs(final CrankRevsData data) {
        logger.i("notifyCrankRevsData", data);
        // The data is logged even when there is nobody to post it to.
        if (this.crankRevsListeners.isEmpty()) {
            return;
        }
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = CrankWheelRevsHelper.this.crankRevsListeners.iterator();
                while (iterator.hasNext()) {
                    WheelListener listener = (WheelListener) iterator.next();
                    listener.onWheelData(data);
                }
            }
        });
    }

    private void notifyWheelRevs(final WheelData data) {
        logger.i("notifyWheelRevsData", data);
        if (this.wheelRevsListeners.isEmpty()) {
            return;
        }
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = CrankWheelRevsHelper.this.wheelRevsListeners.iterator();
                while (iterator.hasNext()) {
                    CrankListener listener = (CrankListener) iterator.next();
                    listener.onCrankData(data);
                }
            }
        });
    }

    private void processCrankRevsPacket(CrankWheelRevolutions packet) {
        // Works because onPacket passes only Packet instances here.
        Packet basePacket = (Packet) packet;
        synchronized (this.state) {

            long timestamp = basePacket.getTimestamp();
            Timestamp timestampObj = Timestamp.fromMillis(timestamp);

            if (packet.hasCrankData()) {
                int crankRevolutions = packet.getCrankRevolutions();
                int crankEventTime = packet.getCrankEventTime();

                // The first crank reading seeds the accumulator and tracker and reports the raw
                // count with zero cadence, total and elapsed time, since one sample gives no rate.
                // The accumulator constructor throws if that count is negative (other than -1) or
                // above 65535.
                if (this.state.crankRevsTracker == null) {
                    // Initial revs received
                    this.state.crankAccumulator = new CodedValueAccumulator((long) crankRevolutions, timestamp, 65535L);
                    this.state.crankRevsTracker = new RolloverTimestamp(packet.getMaxGapMs(), packet.getTicksPerSecond(), "crankRevs");
                    this.state.crankRevsTracker.updateTimestamp(crankEventTime, timestamp);

                    this.state.crankRevsData = new CrankRevsData(
                            timestampObj,
                            Timestamp.fromMillis(this.state.crankRevsTracker.getCurrentDeviceTimeMs()),
                            crankRevolutions,
                            Cadence.ZERO,
                            0L,
                            Duration.ZERO);

                    registerCapability(CapabilityType.CrankRevs);
                    notifyCrankRevs(this.state.crankRevsData);

                } else if (this.state.crankRevsTracker.getLastValue() != crankEventTime) {
                    // Reached only when the event time changed; a packet with a repeated event
                    // time is dropped without touching state. Both deltas are taken modulo 65536,
                    // so a count going from 65534 to 1 gives 3 revolutions.
                    int deltaRevs = (crankRevolutions - ((int) this.state.crankAccumulator.getLastValue())) & 0xffff;
                    int deltaTime = (packet.getCrankEventTime() - this.state.crankRevsTracker.getLastValue()) & 0xffff;
                    // With 1024 ticks per second, 2 revolutions over 1024 ticks is 1.0 s and 2
                    // rps, which passes the check, and the cadence below is 2 * 60 * 1024 / 1024 =
                    // 120 rpm.
                    float seconds = ((float) deltaTime) / packet.getTicksPerSecond();
                    float rps = ((float) deltaRevs) / seconds;
                    // Ten or more revolutions per second counts as bad data and takes the reseed
                    // branch.
                    if (rps < 10) {
                        this.state.crankAccumulator.update((long) crankRevolutions, timestamp);
                        this.state.crankRevsTracker.updateTimestamp(crankEventTime, timestamp);
                        this.state.cadence = (int) (((((long) deltaRevs) * 60) * packet.getTicksPerSecond()) / ((long) deltaTime));

                        // For the one product type checked here, the rate is rescaled linearly and
                        // rounded: 100 rpm becomes round(86.52 + 5.2617) = 92.
                        if (getHost().getProductType().equals(ProductType.KINETIC_IN_RIDE)) {
                            logger.warn("process_CrankRevsPacket hack for KINETIC_IN_RIDE");
                            this.state.cadence = Math.round((((float) this.state.cadence) * 0.8652f) + 5.2617f);
                        }

                        Cadence cadence = Cadence.fromRpm(this.state.cadence);
                        // The total counts revolutions since the seeding reading; it is summed
                        // from masked deltas, so it keeps growing across counter wraps.
                        long totalRevolutions = this.state.crankAccumulator.getTotal();
                        Duration elapsed = Duration.fromMillis(this.state.crankRevsTracker.getElapsedMs());
                        this.state.crankRevsData = new CrankRevsData(
                                timestampObj,
                                Timestamp.fromMillis(this.state.crankRevsTracker.getCurrentDeviceTimeMs()),
                                crankRevolutions,
                                cadence,
                                totalRevolutions,
                                elapsed);

                        // Registering on every reading is harmless because the base class ignores
                        // types it already holds.
                        registerCapability(CapabilityType.CrankRevs);
                        notifyCrankRevs(this.state.crankRevsData);
                    } else {
                        logger.warn("process_CrankRevsPacket invalid crankRevsPerSec", rps, deltaRevs,
                                "revs in", seconds, ", resetting");

                        // Reseeds from the current reading, so the next packet is measured against
                        // this one; the rejected sample is not posted and the total restarts from
                        // zero.
                        this.state.crankAccumulator = new CodedValueAccumulator((long) crankRevolutions, timestamp, 65535L);
                        this.state.crankRevsTracker = new RolloverTimestamp(packet.getMaxGapMs(), packet.getTicksPerSecond(), "crankRevs");
                        this.state.crankRevsTracker.updateTimestamp(crankEventTime, timestamp);
                    }
                }
            }
        }
    }

    private void processWheelRevsPacket(ValueLimits packet) {
        Packet basePacket = (Packet) packet;
        synchronized (this.state) {

            long timestamp = basePacket.getTimestamp();
            Timestamp timestampObj = Timestamp.fromMillis(timestamp);

            // The wheel path mirrors the crank path, but with a 32-bit revolution counter and a 50
            // revolutions-per-second limit; event time still wraps at 16 bits.
            if (packet.hasWheelData()) {
                long wheelRevolutions = packet.getWheelRevolutions();
                int wheelEventTime = packet.getWheelEventTime();

                if (this.state.wheelRevsTracker == null) {
                    // Initial revs received
                    this.state.wheelAccumulator = new CodedValueAccumulator(wheelRevolutions, timestamp, 4294967295L);
                    this.state.wheelRevsTracker = new RolloverTimestamp(packet.getMaxGapMs(), packet.getTicksPerSecond(), "wheelRevs");
                    this.state.wheelRevsTracker.updateTimestamp(wheelEventTime, timestamp);
                    this.state.wheelRevsData = new WheelData(
                            timestampObj,
                            Timestamp.fromMillis(this.state.wheelRevsTracker.getCurrentDeviceTimeMs()),
                            wheelRevolutions,
                            Cadence.ZERO,
                            0L,
                            Duration.ZERO);

                    registerCapability(CapabilityType.WheelRevs);
                    notifyWheelRevs(this.state.wheelRevsData);
                } else if (this.state.wheelRevsTracker.getLastValue() != wheelEventTime) {
                    // Masking to 32 bits gives the forward distance across a wrap: going from
                    // 4294967295 to 2 counts as 3 revolutions.
                    long deltaRevs = 0xffffffffL & (wheelRevolutions - this.state.wheelAccumulator.getLastValue());
                    int deltaTime = (packet.getWheelEventTime() - this.state.wheelRevsTracker.getLastValue()) & 0xffff;
                    float seconds = ((float) deltaTime) / packet.getTicksPerSecond();
                    float rps = ((float) deltaRevs) / seconds;
                    if (rps < 50) {
                        this.state.wheelAccumulator.update(wheelRevolutions, timestamp);
                        this.state.wheelRevsTracker.updateTimestamp(wheelEventTime, timestamp);
                        // The rate is stored in revolutions per minute and handed out as a Cadence
                        // value, just as in the crank path.
                        this.state.speed = (int) (((((long) deltaRevs) * 60) * packet.getTicksPerSecond()) / ((long) deltaTime));

                        Cadence speed = Cadence.fromRpm(this.state.speed);
                        long totalRevolutions = this.state.wheelAccumulator.getTotal();
                        Duration elapsed = Duration.fromMillis(this.state.wheelRevsTracker.getElapsedMs());
                        this.state.wheelRevsData = new WheelData(
                                timestampObj,
                                Timestamp.fromMillis(this.state.wheelRevsTracker.getCurrentDeviceTimeMs()),
                                wheelRevolutions,
                                speed,
                                totalRevolutions,
                                elapsed);

                        registerCapability(CapabilityType.WheelRevs);
                        notifyWheelRevs(this.state.wheelRevsData);
                    } else {
                        logger.warn("process_WheelRevsPacket invalid wheelRevsPerSec", rps, deltaRevs, "revs in", seconds);
                        // Same reseed as the crank path: no notification for the rejected sample,
                        // and the total restarts.
                        this.state.wheelAccumulator = new CodedValueAccumulator(wheelRevolutions, timestamp, 4294967295L);
                        this.state.wheelRevsTracker = new RolloverTimestamp(packet.getMaxGapMs(), packet.getTicksPerSecond(), "wheelRevs");
                        this.state.wheelRevsTracker.updateTimestamp(wheelEventTime, timestamp);
                    }
                }
            }
        }
    }

    @Override
    public void onPacket(Packet packet) {
        // The two checks are independent, so a packet implementing both interfaces updates both
        // paths, crank first.
        if (packet instanceof CrankWheelRevolutions) {
            processCrankRevsPacket((CrankWheelRevolutions) packet);
        }
        if (packet instanceof ValueLimits) {
            processWheelRevsPacket((ValueLimits) packet);
        }
    }

    @Override
    protected void clearState() {
        // Only listeners are cleared; accumulators and trackers keep their values, so readings
        // after a reset are measured against earlier ones.
        this.crankRevsListeners.clear();
        this.wheelRevsListeners.clear();
    }

    public void addListener(WheelListener listener) {
        // A WheelListener goes into crankRevsListeners and so receives crank data.
        this.crankRevsListeners.add(listener);
    }

    public void removeListener(WheelListener listener) {
        this.crankRevsListeners.remove(listener);
    }

    public void addListener(CrankListener listener) {
        // A CrankListener goes into wheelRevsListeners and so receives wheel data.
        this.wheelRevsListeners.add(listener);
    }

    public void removeListener(CrankListener listener) {
        this.wheelRevsListeners.remove(listener);
    }
}
