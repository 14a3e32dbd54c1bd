/*
 * Drives one BLE device connection by turning callbacks from a GATT state machine into
 * ConnectionListener calls and feeding a command queue. On service discovery it indexes
 * characteristics by type, subscribes to indications on control points and to notifications on a
 * default set of types, and queues reads. Poll ticks queue the auto-read characteristics once and
 * request RSSI periodically. Exclusive mode lets one named client narrow notifications to chosen
 * types and later restore the defaults, with exclusiveState shared under its own lock. While
 * connected, a broadcast receiver injects test packets for this device and blocks real packets of
 * the same classes.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.annotation.NonNull;

import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.conn.connections.params.BtleConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic.Type;
import com.ralrevio.connector.conn.devices.btle.BTLECommand.CommandType;
import com.ralrevio.connector.packets.Packet;
import logging.Logger2;
import packets.MacPacket;
import debug.CalibrationStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GattConnection {

    /**
     * Callbacks to the owner; each is invoked from the state machine or queue callbacks below, or
     * from the test receiver.
     */
    public interface ConnectionListener {
        public void onConnecting();

        public void onDisconnecting();

        public void onConnected();

        public void onError(@NonNull SensorConnectionError errCode);

        public void onDisconnected();

        public void onRssi(int rssi);

        public void onCommandComplete(@NonNull BTLEWriteCommand command, boolean success);

        public void onPacket(@NonNull Packet packet);

        public void onCharacteristicsDiscovered(Map<Type, BTLECharacteristic> characteristicsByType);
    }

    /**
     * Read once, at poll tick 5, for every discovered characteristic whose type is listed here.
     */
    private static final List<Type> autoReadTypes = Arrays.asList(new Type[] {
            Type.BATTERY_LEVEL,
            Type.BATTERY_POWER_STATE,
            Type.BATTERY_LEVEL_STATE,
            Type.DEVICE_SERIAL_NUMBER,
            Type.DEVICE_FIRMWARE_REV,
            Type.DEVICE_MANUFACTURER_NAME,
            Type.DEVICE_MODEL_NUMBER,
            Type.DEVICE_HARDWARE_REV,
            Type.DEVICE_SOFTWARE_REV,
            Type.GENERAL_DEVICE_NAME
    });

    /**
     * These types get indications rather than notifications, both after discovery and when
     * exclusive mode is released.
     */
    private static final List<Type> controlPointTypes = Arrays.asList(new Type[] {
            Type.CYC_POWER_METER_WAHOO_CONTROL_POINT,
            Type.CYC_POWER_METER_CONTROL_POINT,
    });

    private final Logger2 logger;

    @NonNull
    private final ConnectionListener listener;

    @NonNull
    private final BTLEGattSM gattStateMachine;

    @NonNull
    private final BTLEGattCommandQueue commandQueue;

    /**
     * Rebuilt on each service discovery; it holds one characteristic per type, so a later
     * duplicate replaces an earlier one.
     */
    private final Map<Type, BTLECharacteristic> characteristicsByType = new HashMap<>();

    /**
     * Lock object for the active client and the set of requested subscriptions.
     */
    private final ExclusiveState exclusiveState = new ExclusiveState();

    /**
     * Built lazily by getNotifyingTypes because it depends on the connection's product type.
     */
    private List<Type> notifyingTypes = null;

    // Packet classes injected by test broadcasts; real packets of these classes are dropped
    private Set<String> packetBlockList = new HashSet<>();

    public GattConnection(@NonNull Context context, @NonNull BtleConnectionParams params,
                          @NonNull ConnectionListener listener) {

        this.logger = new Logger2("BTLEGatt-" + params.getDeviceName());

        this.listener = listener;

        this.gattStateMachine = new BTLEGattSM(context, params, gattListener);

        this.commandQueue = new BTLEGattCommandQueue(commandQueueListener);
    }

    /**
     * activeClient null means no exclusive mode. requestedTypes records types whose subscription
     * enable was queued, so disable requests for types never enabled can be skipped.
     */
    private class ExclusiveState {
        String activeClient = null;
        final Set<Type> requestedTypes = new HashSet<>();
    }

    /**
     * Acts only when the intent's address matches the connected device. Each injected packet's
     * class name goes into the block list, so later real packets of that class are dropped by
     * isPacketBlocked. The injected packet itself goes straight to the listener without that
     * check.
     */
    private final BroadcastReceiver connectTestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String address = intent.getStringExtra("btAddress");

            logger.info("onReceive", action, address);

            final BluetoothGatt gatt = getGatt();
            // getGatt() can be null when no connection exists, in which case the broadcast is
            // ignored.
            if (gatt != null && gatt.getDevice().getAddress().equals(address)) {
                Packet packet = TestPacketMaker.createPacket(intent);
                if (packet != null) {
                    packetBlockList.add(packet.getClass().getSimpleName());
                    if (packet instanceof MacPacket) {
                        // An injected MacPacket also blocks this second class name, alongside its
                        // own.
                        packetBlockList.add("MAM_Packet");
                    }
                    listener.onPacket(packet);
                }
            }
        }
    };

    /**
     * Several state callbacks call this with false even when the receiver was never registered, so
     * the unregister failure is swallowed.
     */
    private void setConnectTestListener(boolean enable) {
        logger.debug("connectTestBroadcastListener", enable);
        if (enable) {
            IntentFilter intentFilter = TestPacketMaker.getIntentFilter();
            // API 33 and later require an export flag; RECEIVER_NOT_EXPORTED keeps broadcasts from
            // other apps out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getContext().registerReceiver(connectTestReceiver, intentFilter,
                        Context.RECEIVER_NOT_EXPORTED);
            } else {
                getContext().registerReceiver(connectTestReceiver, intentFilter);
            }
        } else {
            try {
                getContext().unregisterReceiver(connectTestReceiver);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Gives the queue access to the current BluetoothGatt and forwards its errors unchanged to the
     * listener.
     */
    @NonNull
    private final BTLEGattCommandQueue.Host commandQueueListener =
            new BTLEGattCommandQueue.Host() {
                @Override
                public void onError(@NonNull SensorConnectionError errorCode) {
                    logger.debug("onDeviceError", errorCode);
                    listener.onError(errorCode);
                }

                @Override
                public BluetoothGatt getGatt() {
                    return GattConnection.this.getGatt();
                }
            };

    @NonNull
    private final BTLEGattSM.Listener gattListener = new BTLEGattSM.Listener() {

        @Override
        public void onServicesDiscovered(@NonNull List<BTLEService> services, boolean success) {
            logger.infoOrError(success, "<< onServicesDiscovered", success ? "SUCCESS" : "FAILED",
                    services.size());

            // The queue is enabled before indexing so the subscription commands queued in the loop
            // can run.
            commandQueue.enable();

            characteristicsByType.clear();
            for (BTLEService service : services) {
                for (BTLECharacteristic tempCharacteristic : service.getCharacteristics()) {
                    final Type type = tempCharacteristic.getType();
                    // A duplicate type is only logged; the put below keeps the later
                    // characteristic.
                    if (characteristicsByType.containsKey(type)) {
                        logger.error("onServicesDiscovered duplicate characteristic found",
                                tempCharacteristic);
                    }
                    characteristicsByType.put(type, tempCharacteristic);
                    // Control-point membership is checked first, so a type in both lists would get
                    // an indication, not a notification.
                    if (controlPointTypes.contains(type)) {
                        queueSetIndicate(tempCharacteristic, true);
                    } else if (getNotifyingTypes().contains(type)) {
                        queueSetNotification(tempCharacteristic, true);
                    }
                }
            }

            // Starts executing the subscriptions and reads queued above.
            processQueue();


            // The listener receives a copy, so later rediscovery or changes on either side do not
            // affect the other.
            listener.onCharacteristicsDiscovered(new HashMap<>(characteristicsByType));
        }

        @Override
        public void onWaiting() {
            logger.debug("<< onDeviceConnecting");
            commandQueue.disable();
            listener.onConnecting();
            // Test injection is accepted only while connected, so the receiver is removed on every
            // non-connected transition.
            setConnectTestListener(false);
        }

        @Override
        public void onDisconnecting() {
            logger.debug("<< onDeviceDisconnecting");
            commandQueue.disable();
            listener.onDisconnecting();
            setConnectTestListener(false);
        }

        @Override
        public void onConnected() {
            logger.debug("<< onDeviceConnected");

            commandQueue.enable();

            listener.onConnected();

            setConnectTestListener(true);
        }

        @Override
        public void onDisconnected() {
            logger.debug("<< onDeviceDisconnected");
            commandQueue.disable();
            listener.onDisconnected();
            setConnectTestListener(false);
        }

        @Override
        public void onError(@NonNull SensorConnectionError errCode) {
            logger.warning("<< onDeviceError", errCode);
            listener.onError(errCode);
        }

        @Override
        public void onCharacteristicWrite(@NonNull BTLECharacteristic characteristic, boolean success) {
            // markCompleted returns the finished command, if any, and only write commands are
            // reported back to the listener.
            BTLECommand command = commandQueue.markCompleted(characteristic, CommandType.WRITE);
            if (command != null && command.getCommandType() == CommandType.WRITE) {
                listener.onCommandComplete((BTLEWriteCommand)command, success);

            }
        }

        @Override
        public void onCharacteristicChanged(@NonNull BTLECharacteristic characteristic) {
            // Incoming notifications become packets; packets whose class was injected by a test
            // broadcast are logged and dropped.
            final Packet packet = Packet.fromCharacteristic(characteristic);
            if (packet != null) {
                if (!isPacketBlocked(packet)) {
                    logger.verbose("Packet.create", characteristic.getType(), packet,
                            characteristic.getHexString());
                    listener.onPacket(packet);
                } else {
                    logger.warning("Packet.create BLOCKED", characteristic.getType(), packet,
                            characteristic.getHexString());
                }
            } else {
                logger.error("Packet.create FAILED", characteristic.getType());
            }
        }

        @Override
        public void onCharacteristicRead(@NonNull BTLECharacteristic characteristic, boolean success) {
            // Completion is marked whether or not the read succeeded, so the queue can move on; a
            // packet is only built on success.
            commandQueue.markCompleted(characteristic, CommandType.READ);
            if (success) {
                final Packet packet = Packet.fromCharacteristic(characteristic);
                if (packet != null) {
                    if (!isPacketBlocked(packet)) {
                        logger.verbose("Packet.create", characteristic.getType(), packet,
                                characteristic.getHexString());
                        listener.onPacket(packet);
                    } else {
                        logger.warning("Packet.create BLOCKED", characteristic.getType(), packet,
                                characteristic.getHexString());
                    }
                } else {
                    logger.error("Packet.create FAILED", characteristic.getType());
                }
            }
        }

        @Override
        public void onDescriptorWrite(@NonNull BTLEDescriptor descriptor, boolean success) {
            logger.infoOrError(success, "<< onDescriptorWrite", success ? "SUCCESS" : "FAILED",
                    descriptor);
            // Descriptor operations complete the queue entry on failure too; failures show only in
            // the log.
            commandQueue.markCompletedDescriptor(descriptor);
        }

        @Override
        public void onDescriptorRead(@NonNull BTLEDescriptor descriptor, boolean success) {
            logger.infoOrError(success, "<< onDescriptorRead", success ? "SUCCESS" : "FAILED", descriptor);
            commandQueue.markCompletedDescriptor(descriptor);
        }

        @Override
        public void onRssiRead(int rssi) {
            logger.debug("<< onReadRemoteRssi", rssi);
            listener.onRssi(rssi);
        }

        @Override
        public void onPoll(long handlerTickCount) {
            // Tick 5 happens once per tick sequence, so auto-read characteristics are read once.
            // RSSI is requested when tick % 20 == 1, that is at ticks 1, 21, 41 and so on.
            if (handlerTickCount == 5) {
                logger.verbose("onConnectedPoll", handlerTickCount, "queue auto read commands");
                for (BTLECharacteristic characteristic : characteristicsByType.values()) {
                    final Type type = characteristic.getType();
                    if (autoReadTypes.contains(type)) {
                        queueCommand(characteristic.createReadCommand());
                    }
                }
                processQueue();
            }

            if (handlerTickCount % 20 == 1) {
                gattStateMachine.requestRssi();
            }
        }
    };

    /**
     * Matching is by simple class name. Nothing in this class removes names, so a blocked class
     * stays blocked for the life of this object.
     */
    protected boolean isPacketBlocked(@NonNull Packet packet) {
        if (packetBlockList != null) {
            final String simpleName = packet.getClass().getSimpleName();
            return packetBlockList.contains(simpleName);
        } else {
            return false;
        }
    }

    private BluetoothGatt getGatt() {
        return gattStateMachine.getGatt();
    }

    BtleConnectionParams getConfig() {
        return gattStateMachine.getParams();
    }

    public void processQueue() {
        commandQueue.executeNextCommand();
    }

    /**
     * Returns false, queuing nothing, if there is no gatt or local notification setup fails.
     * Otherwise it queues the descriptor command, records the type as requested, queues a read for
     * readable characteristics when enabling, and kicks the queue. It returns true even when no
     * indicate command could be created.
     */
    private boolean queueSetIndicate(@NonNull BTLECharacteristic characteristic, boolean enable) {
        logger.verbose("queueSetIndicate", characteristic, enable);

        final BluetoothGatt gatt = getGatt();
        if (gatt == null) {
            logger.error("queueSetIndicate BluetoothGatt is null");
            return false;
        }

        boolean setNotification = gatt
                .setCharacteristicNotification(characteristic.getGattCharacteristic(), true);
        if (!setNotification) {
            logger.error("queueSetIndicate setCharacteristicNotification FAILED");
            return false;
        }

        BTLECommand command = characteristic.createSetIndicateCommand(enable);
        if (command != null) {
            commandQueue.queueCommand(command);
            synchronized (exclusiveState) {
                if (enable) {
                    exclusiveState.requestedTypes.add(characteristic.getType());
                } else {
                    exclusiveState.requestedTypes.remove(characteristic.getType());
                }
            }
        } else {
            logger.error("queueSetIndicate createSetIndicate FAILED", characteristic);
        }

        if (enable && characteristic.isReadable()) {
            queueCommand(characteristic.createReadCommand());
        }

        processQueue();
        return true;
    }

    /**
     * The first call fixes the list. TIMEX_M054 devices also get WAHOO_CONNECTION_CONTROL_POINT,
     * which needs getConfig() to be available at that point.
     */
    private final List<Type> getNotifyingTypes() {
        if (notifyingTypes == null) {
            notifyingTypes = new ArrayList<>();
            notifyingTypes.addAll(Arrays.asList(new Type[] {
                    Type.DATA_TRANSFER_CONTROL_POINT,
                    Type.FIRMWARE_CONTROL_POINT,
                    Type.NORDIC_DFU_CONTROL_POINT,
                    Type.NORDIC_DFU_PACKET,
                    Type.HEARTRATE_MEASUREMENT,
                    Type.DISPLAY_CONTROL_POINT,
                    Type.CYC_POWER_METER_MEASUREMENT,
                    Type.CYC_POWER_METER_MEASUREMENT_DEPRECATED,
                    Type.CYC_SPEED_CADENCE_MEASUREMENT,
                    Type.TICKRX_MOTION_ANALYSIS_CUMULATIVE,
                    Type.TICKRX_CONTROL_POINT,
                    Type.RUN_SPEED_CADENCE_MEASUREMENT,
                    Type.MOTION_ANALYSIS_MEASUREMENT,
                    Type.DISPLAY_WAHOO_ENVIRONMENTAL,
            }));

            if (getConfig().getProductType() == ProductType.TIMEX_M054) {
                logger.info("getNotifChars adding WAHOO_CONNECTION_CONTROL_POINT for TIMEX_M054");
                notifyingTypes.add(Type.WAHOO_CONNECTION_CONTROL_POINT);
            }
        }
        return notifyingTypes;
    }

    /**
     * Disabling a type that was never requested is a no-op returning true. The disable passes in
     * the exclusive-mode methods therefore only touch subscriptions this object enabled. The
     * method returns true even when command creation fails.
     */
    public boolean queueSetNotification(@NonNull BTLECharacteristic characteristic, boolean enable) {
        synchronized (exclusiveState) {
            if (!enable && !exclusiveState.requestedTypes.contains(characteristic.getType())) {
                logger.info("queueSetNotification already disabled", characteristic);
                return true;
            }
        }

        BTLECommand command = characteristic.createSetNotificationCommand(enable);
        if (command != null) {
            logger.verbose("queueSetNotification", characteristic, enable);
            commandQueue.queueCommand(command);
            synchronized (exclusiveState) {
                if (enable) {
                    exclusiveState.requestedTypes.add(characteristic.getType());
                } else {
                    exclusiveState.requestedTypes.remove(characteristic.getType());
                }
            }
        } else {
            logger.error("queueSetNotification createSetNotification FAILED", characteristic);
        }

        if (enable && characteristic.isReadable()) {
            queueCommand(characteristic.createReadCommand());
        }

        processQueue();
        return true;
    }

    /**
     * Only the client that holds exclusive mode can release it; a mismatch or no holder is logged
     * through CalibrationStore and returns false. All disables for non-default types are queued
     * before the re-enables of control-point indications and default notifications.
     */
    public boolean releaseExclusiveMode(@NonNull String client) {
        synchronized (exclusiveState) {
            if (exclusiveState.activeClient == null ||
                    !exclusiveState.activeClient.equals(client)) {

                CalibrationStore.log(getContext(), "BTLEGatt", "releaseExclusiveMode",
                        "Invalid client: existing", exclusiveState.activeClient, ", requesting",
                        client);
                return false;
            }

            logger.info("releaseExclusiveMode", client);
            exclusiveState.activeClient = null;
        }
        for (BTLECharacteristic characteristic : characteristicsByType.values()) {
            if (!getNotifyingTypes().contains(characteristic.getType())
                    && !controlPointTypes.contains(characteristic.getType())) {
                if (characteristic.hasNotificationConfig()) {
                    logger.verbose("releaseExclusiveMode", characteristic, "DISABLE");
                    queueSetNotification(characteristic, false);
                }
            }
        }

        for (BTLECharacteristic characteristic : characteristicsByType.values()) {
            if (controlPointTypes.contains(characteristic.getType())) {
                logger.verbose("releaseExclusiveMode", characteristic, "INDICATE");
                queueSetIndicate(characteristic, true);
            } else if (getNotifyingTypes().contains(characteristic.getType())) {
                if (characteristic.hasNotificationConfig()) {
                    logger.verbose("releaseExclusiveMode", characteristic, "ENABLE");
                    queueSetNotification(characteristic, true);
                } else {
                    logger.error("releaseExclusiveMode characteristic dosn't support notification",
                            characteristic);
                }
            }
        }

        return true;
    }

    /**
     * A repeat request by the holding client returns true and changes nothing; another client is
     * refused. Otherwise the client claims the mode, then every unlisted characteristic with
     * notification config is disabled before the listed ones are enabled. For example, passing
     * only HEARTRATE_MEASUREMENT queues disables for the other requested types and then an enable
     * for heart rate.
     */
    public boolean requestExclusiveMode(@NonNull String client,
            @NonNull Type... exclusiveCharacteristicTypes) {
        synchronized (exclusiveState) {
            if (exclusiveState.activeClient != null) {
                if (exclusiveState.activeClient.equals(client)) {
                    logger.warning("requestExclusiveMode", client, "already exclusive");
                    return true;
                } else {
                    logger.error("requestExclusiveMode cannot enter", client, "busy with",
                            exclusiveState.activeClient);
                    return false;
                }
            }

            logger.info("requestExclusiveMode", client);
            exclusiveState.activeClient = client;
        }


        // An empty argument list disables every requested subscription and enables none.
        final List<Type> exclusiveTypes = Arrays.asList(exclusiveCharacteristicTypes);

        for (BTLECharacteristic characteristic : characteristicsByType.values()) {
            if (!exclusiveTypes.contains(characteristic.getType())) {
                if (characteristic.hasNotificationConfig()) {
                    logger.verbose("requestExclusiveMode", characteristic, "DISABLE");
                    queueSetNotification(characteristic, false);
                }
            }
        }

        for (BTLECharacteristic characteristic : characteristicsByType.values()) {
            if (exclusiveTypes.contains(characteristic.getType())) {
                if (characteristic.hasNotificationConfig()) {
                    logger.verbose("requestExclusiveMode", characteristic, "ENABLE");
                    queueSetNotification(characteristic, true);
                } else {
                    logger.error("requestExclusiveMode characteristic dosn't support notification",
                            characteristic);
                }
            }
        }

        return true;
    }

    public boolean hasQueuedPacket(@NonNull Packet.Type type) {
        return commandQueue.hasQueuedWrite(type);
    }

    /**
     * The queue is disabled first so no further commands are issued while the state machine tears
     * the link down.
     */
    public void disconnect() {
        logger.debug("disconnect");
        commandQueue.disable();
        gattStateMachine.disconnect();
        setConnectTestListener(false);
    }

    public void interrupt(boolean cleanDiscovery) {
        logger.info("interupt cleanDiscovery=", cleanDiscovery);
        commandQueue.disable();
        gattStateMachine.interrupt(cleanDiscovery);
    }

    public Context getContext() {
        return gattStateMachine.getContext();
    }

    public BTLEGattSM.State getState() {
        return gattStateMachine.getState();
    }

    public boolean isConnected() {
        return gattStateMachine.isConnected();
    }

    /**
     * Only enqueues; callers in this class follow with processQueue() to start execution.
     */
    @NonNull
    public BTLEQueueResult queueCommand(@NonNull BTLECommand command) {
        return commandQueue.queueCommand(command);
    }
}
