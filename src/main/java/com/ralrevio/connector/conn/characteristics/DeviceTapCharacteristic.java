/*
 * Counts double taps reported inside two packet types and passes running totals to pedal
 * listeners. Each tap type has its own CodedValueAccumulator, kept in TapState together with the
 * last DeviceTapData sent. recordTap runs under the TapState lock; the first code for a type only
 * seeds the accumulator and registers the DeviceTap capability. After that, listeners are told
 * only when update reports a change.
 */
package com.ralrevio.connector.conn.characteristics;

import app.units.Timestamp;
import app.wahoo.listeners.PedalListener;

import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.DeviceTap;
import com.ralrevio.connector.capabilities.DeviceTapData;
import com.ralrevio.connector.packets.Packet;

import logging.Logger2;
import mam.MamPacket;
import packets.MacPacket;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class DeviceTapCharacteristic extends CharacteristicHelper implements com.ralrevio.connector.capabilities.DeviceTap {

    private static final Logger2 LOG = new Logger2("DT_Helper");

    /**
     * A copy-on-write set, so the posted loop in notifyTapData is not disturbed by concurrent add
     * or remove calls.
     */
    private final CopyOnWriteArraySet<PedalListener> tapListeners = new CopyOnWriteArraySet<>();

    private final TapState tapState = new TapState();

    public DeviceTapCharacteristic(CharacteristicHost host) {
        super(host);
    }

    private void notifyTapData(DeviceTapData tapData) {
        LOG.debug("notifyDeviceTapData", tapData);

        if (tapListeners.isEmpty()) {
            return;
        }

        // The lambda reads tapData as captured, so later packets cannot change what this post
        // delivers.
        MainThread.post(() -> {
            for (PedalListener listener : tapListeners) {
                listener.onPedalData(tapData);
            }
        });
    }

    @Override
    public void onPacket(Packet p) {
        // Both packet types are handled the same way, and only their double-tap fields are read;
        // other packet types are ignored.
        switch (p.getType()) {

            case MAM_Packet: {
                MamPacket packet = (MamPacket) p;
                if (packet.hasDoubleTap()) {
                    recordTap(DeviceTap.TapType.DOUBLE, packet.getDoubleTapCount(), packet.getTimestamp());
                }
                break;
            }

            case TXMAC_Packet: {
                MacPacket packet = (MacPacket) p;
                if (packet.hasDoubleTap()) {
                    recordTap(DeviceTap.TapType.DOUBLE, packet.getDoubleTapCount(), packet.getTimestamp());
                }
                break;
            }
        }
    }

    @Override
    protected void clearState() {
        tapListeners.clear();
    }

    private void recordTap(DeviceTap.TapType tapType, long tapCode, long timestamp) {
        // The lock makes the check of the accumulator and its creation or update one atomic step,
        // even if packets arrive on more than one thread.
        synchronized (tapState) {

            CodedValueAccumulator cva = tapState.tapData.get(tapType);
            if (cva == null) {
                // the first tap code only seeds the accumulator (max code 255)
                CodedValueAccumulator newCoder = new CodedValueAccumulator(tapCode, timestamp, 255L);
                tapState.tapData.put(tapType, newCoder);
                registerCapability(Capability.CapabilityType.DeviceTap);

            } else {
                // When update returns false, for example for a repeated code, nothing is stored or
                // notified.
                if (cva.update(tapCode, timestamp)) {
                    DeviceTapData data = new DeviceTapData(Timestamp.fromMillis(timestamp), tapType, cva.getTotal());
                    tapState.capabilities.put(tapType, data);
                    notifyTapData(data);
                }
            }
        }
    }

    private static class TapState {
        /**
         * Last data sent for each tap type. It is written here but not read in this class.
         */
        final Map<DeviceTap.TapType, DeviceTapData> capabilities = new HashMap<>();
        /**
         * One accumulator per tap type, created by the first tap code seen for that type.
         */
        final Map<DeviceTap.TapType, CodedValueAccumulator> tapData = new HashMap<>();
    }

    @Override
    public void addListener(app.wahoo.listeners.PedalListener listener) {
        tapListeners.add(listener);
    }

    @Override
    public void removeListener(app.wahoo.listeners.PedalListener listener) {
        tapListeners.remove(listener);
    }
}
