/*
 * Handles replies on a cycling power meter control point: crank-length reads and writes, and a
 * sensor-offset (manual zero) run. onPacket locks the state object, updates the cached crank
 * length or calibration reply, and calls a notify method. Each notify method logs, returns early
 * when no listener is registered, and otherwise posts a Runnable that loops over the copy-on-write
 * listener set. Failures report -1 for a length and null for a calibration result.
 */
package com.ralrevio.connector.conn.characteristics;

import app.wahoo.listeners.ManualZeroResult;
import app.wahoo.listeners.PowerBalanceListener;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcps.response.CrankLengthResponse;
import com.ralrevio.connector.packets.cpmcps.response.SetCrankLengthResponse;
import com.ralrevio.connector.packets.cpmcps.response.StartSensorOffsetResponse;
import logging.Logger2;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Registers the CyclePowerMeterControl capability in its constructor.
 */
public class CrankLengthCharacteristic extends ControlPointHelper {

    private static final Logger2 LOG = new Logger2("CPMCPS_Helper");

    private final CopyOnWriteArraySet<PowerBalanceListener> listeners = new CopyOnWriteArraySet<PowerBalanceListener>();

    private final CrankLengthState state = new CrankLengthState();

    /**
     * The doubles start at 0.0 and the response at null until the first successful reply; a failed
     * reply never overwrites them.
     */
    private static class CrankLengthState {
        public StartSensorOffsetResponse calibrationResponse;
        public double crankLength;
        public double pendingCrankLength;
    }

    public CrankLengthCharacteristic(ControlPointHost cph, BTLECharacteristic controlPointCharacteristic) {
        super(cph, controlPointCharacteristic);

        registerCapability(Capability.CapabilityType.CyclePowerMeterControl);
    }

    public void addListener(PowerBalanceListener listener) {
        listeners.add(listener);
    }

    /**
     * A crank length of -1 marks a failed read; listeners receive it through onLeftPowerBalance.
     */
    private void notifyGetCrankLengthResult(final boolean success, final double crankLength) {
        LOG.info("notifyGetCrankLengthResult", success, crankLength);
        if (listeners.isEmpty()) return;

        MainThread.post(new Runnable() {
            public void run() {
                for (PowerBalanceListener listener : listeners) {
                    listener.onLeftPowerBalance(success, crankLength);
                }
            }
        });
    }

    /**
     * The cached StartSensorOffsetResponse is passed as the ManualZeroResult, or null on failure.
     */
    private void notifyManualZeroCalibrationResult(final boolean success, final ManualZeroResult result) {
        LOG.info("notifyManualZeroCalibrationResult", success, result);
        if (listeners.isEmpty()) return;

        MainThread.post(new Runnable() {
            public void run() {
                for (PowerBalanceListener listener : listeners) {
                    listener.onPowerBalanceData(success, result);
                }
            }
        });
    }

    /**
     * Reports the newly promoted crank length through onRightPowerBalance, or -1 on failure.
     */
    private void notifySetCrankLengthResult(final boolean success, final double crankLength) {
        LOG.info("notifySetCrankLengthResult", success, crankLength);
        if (listeners.isEmpty()) return;

        MainThread.post(new Runnable() {
            public void run() {
                for (PowerBalanceListener listener : listeners) {
                    listener.onRightPowerBalance(success, crankLength);
                }
            }
        });
    }

    @Override
    public void onPacket(Packet packet) {
        synchronized (state) {
            switch (packet.getType()) {
                case CPMCPSR_GetCrankLengthPacket: {
                    CrankLengthResponse sr = (CrankLengthResponse) packet;
                    if (sr.isSuccess()) {
                        state.crankLength = sr.getCrankLength();
                        notifyGetCrankLengthResult(true, state.crankLength);
                    } else {
                        notifyGetCrankLengthResult(false, -1);
                    }
                    break;
                }
                case CPMCPSR_SetCrankLengthPacket: {
                    SetCrankLengthResponse sr = (SetCrankLengthResponse) packet;
                    if (sr.isSuccess()) {
                        // A successful set reply promotes pendingCrankLength into crankLength; a
                        // failed reply leaves the old length cached.
                        state.crankLength = state.pendingCrankLength;
                        notifySetCrankLengthResult(true, state.crankLength);
                    } else {
                        notifySetCrankLengthResult(false, -1);
                    }
                    break;
                }
                case CPMCPSR_StartSensorOffsetPacket: {
                    StartSensorOffsetResponse sr = (StartSensorOffsetResponse) packet;
                    if (sr.isSuccess()) {
                        state.calibrationResponse = sr;
                        notifyManualZeroCalibrationResult(true, state.calibrationResponse);
                    } else {
                        notifyManualZeroCalibrationResult(false, null);
                    }
                    break;
                }
            }
        }
    }

    @Override
    protected void clearState() {
        // Only listeners are dropped; the cached crank length and calibration reply survive a
        // clear.
        listeners.clear();
    }

}
