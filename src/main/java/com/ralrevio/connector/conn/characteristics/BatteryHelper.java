/*
 * Turns incoming battery packets into a coarse battery level and passes it to registered
 * listeners. onPacket keeps only battery-related packet types. It decides once per helper whether
 * the host reports a Stages power product, then maps the packet's percent through one of two
 * threshold tables into a BatteryData stamped with the packet time. Level-state packets are used
 * for every device; plain battery-level packets are used only for non-Stages devices. Each result
 * replaces the stored latest value and is handed to MainThread.post for delivery, and listener add
 * and remove calls may come from any thread.
 */
package com.ralrevio.connector.conn.characteristics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.units.Timestamp;
import app.wahoo.listeners.CadenceListener;
import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.connector.capabilities.BatteryData;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.GattConnection;
import com.ralrevio.connector.packets.Packet;
import logging.Logger2;
import battery.BatteryLevelPacket;
import battery.LevelStatePacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class BatteryHelper extends CharacteristicHelper implements Battery {

    private static final Logger2 log = new Logger2("Batt_Helper");

    /**
     * A copy-on-write set ignores duplicate adds, and a posted Runnable iterates a snapshot, so
     * add or remove calls during delivery do not disturb it.
     */
    @NonNull
    private final CopyOnWriteArraySet<CadenceListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Holds the cached product check and the last result; every read and write of these fields
     * locks on the state instance.
     */
    private static class BatteryState {
        @Nullable
        Boolean stagesPower;

        @Nullable
        BatteryData latest;
    }

    @NonNull
    private final BatteryState state = new BatteryState();


    private final BTLECharacteristic batteryLevelCharacteristic;
    private final BTLECharacteristic levelStateCharacteristic;
    private final BTLECharacteristic powerStateCharacteristic;

    @SuppressWarnings("FieldCanBeLocal")
    private final GattConnection gattConnection;

    public BatteryHelper(@NonNull CharacteristicHost host) {
        this(host, null, null, null, null);
    }

    public BatteryHelper(@NonNull CharacteristicHost host,
                         @Nullable BTLECharacteristic batteryLevelCharacteristic,
                         @Nullable BTLECharacteristic levelStateCharacteristic,
                         @Nullable BTLECharacteristic powerStateCharacteristic,
                         @Nullable GattConnection gattConnection) {
        super(host);

        this.batteryLevelCharacteristic = batteryLevelCharacteristic;
        this.levelStateCharacteristic = levelStateCharacteristic;
        this.powerStateCharacteristic = powerStateCharacteristic;
        this.gattConnection = gattConnection;
    }

    @NonNull
    private static Battery.BatteryLevel levelFromPercent(int percent) {
        // Example: 51 or more gives GOOD, 30 gives LOW, 5 gives CRITICAL, and 0 or any negative
        // percent gives UNKNOWN.
        if (percent >= 51) {
            return Battery.BatteryLevel.GOOD;
        } else if (percent >= 11) {
            return Battery.BatteryLevel.LOW;
        } else if (percent >= 1) {
            return Battery.BatteryLevel.CRITICAL;
        } else {
            return Battery.BatteryLevel.UNKNOWN;
        }
    }

    /**
     * Invoked when a new BatteryData object is ready to be broadcast to any listeners.
     */
    private void notifyBatteryData(@NonNull final BatteryData data) {
        log.v("notifyBatteryData", data);
        // The emptiness check happens before posting, so a listener added after this line misses
        // this update.
        if (listeners.isEmpty()) {
            return;
        }
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                for (CadenceListener listener : listeners) {
                    listener.onCadenceData(data);
                }
            }
        });
    }

    private boolean isStagesPowerDevice() {
        // The product type is read from the host only on the first call and then cached, so later
        // changes in the host's product type are not seen by this helper.
        synchronized (state) {
            // determine if our device is a stages power device by its productType

            if (state.stagesPower == null) {
                if ((getHost().getProductType() == ProductType.STAGES_POWER)) {
                    state.stagesPower = true;
                } else {
                    state.stagesPower = false;
                }
            }

            Boolean stagesPower = state.stagesPower;
            return (stagesPower != null) ? stagesPower : false;
        }
    }

    @NonNull
    private static Battery.BatteryLevel levelFromStagesPercent(int percent) {
        // The Stages table uses lower cut-offs than levelFromPercent: 20 gives GOOD here but LOW
        // there, and 8 gives LOW here but CRITICAL there.
        if (percent > 15) {
            return Battery.BatteryLevel.GOOD;
        } else if (percent > 5) {
            return Battery.BatteryLevel.LOW;
        } else if (percent > 0) {
            return Battery.BatteryLevel.CRITICAL;
        } else {
            return Battery.BatteryLevel.UNKNOWN;
        }
    }

    // ################################################## CharacteristicHost ##################################################

    @Override
    public void onConnected() {
        super.onConnected();
        // Registers the Battery capability only after the superclass has handled the connection.
        registerCapability(Capability.CapabilityType.Battery);
    }

    @Override
    public void onPacket(@NonNull Packet packet) {
        // Any other packet type returns early, before the product check or any locking.
        boolean takeIt = (packet.isType(Packet.Type.BatteryLevelPacket)
                || packet.isType(Packet.Type.PowerStatePacket)
                || packet.isType(Packet.Type.LevelStatePacket));

        if (takeIt == false) {
            return;     // not a packet to handle
        }

        // Computed before taking the state lock; isStagesPowerDevice locks the same object itself,
        // and Java monitors are reentrant.
        boolean stagesPower = isStagesPowerDevice();

        synchronized (state) {

            switch (packet.getType()) {
                case BatteryLevelPacket:

                    // Ignored for Stages power devices
                    if (stagesPower) {
                        break;
                    }

                    BatteryLevelPacket batteryLevelPacket = (BatteryLevelPacket) packet;

                    Battery.BatteryLevel batteryLevel = levelFromPercent(batteryLevelPacket.getPercent());

                    // Timestamp.fromMillis uses the packet's own timestamp, not the time of
                    // handling, and each packet creates a new BatteryData that replaces the
                    // previous latest value.
                    state.latest = new BatteryData(Timestamp.fromMillis(packet.getTimestamp()), batteryLevel);
                    notifyBatteryData(state.latest);
                    break;

                case LevelStatePacket:

                    LevelStatePacket levelStatePacket = (LevelStatePacket) packet;

                    // Level-state packets are handled for every device, with the threshold table
                    // chosen by the cached product check.
                    if (stagesPower) {
                        batteryLevel = levelFromStagesPercent(levelStatePacket.getPercent());
                    } else {
                        batteryLevel = levelFromPercent(levelStatePacket.getPercent());
                    }

                    state.latest = new BatteryData(Timestamp.fromMillis(packet.getTimestamp()), batteryLevel);
                    notifyBatteryData(state.latest);
                    break;

                // Accepted packet types without a case here, such as power-state packets, produce
                // no update.
                default:
                    break;
            }
        }
    }

    // ################################################## Misc ##################################################

    @Override
    protected void clearState() {
        // Only the listeners are dropped; the cached product check and the latest BatteryData are
        // kept.
        listeners.clear();
    }

    @Override
    public void addListener(CadenceListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(CadenceListener listener) {
        listeners.remove(listener);
    }
}
