/*
 * Keeps one Bluetooth LE GATT connection to a sensor device on its own looper thread and turns the
 * device's notifications and reads into per-characteristic GattData objects. run() prepares a
 * looper whose command handler calls connect() for each message, or quits once shutdown() has set
 * stopRequested; after the loop ends the GATT is disconnected and closed. GATT callbacks move the
 * state from Connecting through Discovering to Connected, build a queue of characteristics after
 * service discovery, and work through it one operation at a time, with each finished descriptor
 * write or read starting the next. Incoming values are stored in characteristicHandlers under the
 * object's lock, and fillContentValues copies them into ContentValues. Listener events are posted
 * to the handler made in init(), so init() must run before start().
 */
package com.evdetor.mobile.lib.service.sensors.btle;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evdetor.mobile.lib.model.BlueDev;
import com.evdetor.mobile.lib.model.BlueDevProperty;
import com.evdetor.mobile.lib.service.sensors.btle.features.BleCSCFeature;
import com.evdetor.mobile.lib.service.sensors.btle.features.BlePowerFeature;

import ble.BleFeature;

import logging.Logger2;

import ble.profile.BatteryLevel;
import ble.profile.CscMeasurement;
import ble.profile.CyclingPowerMeasurement;
import ble.profile.GattData;
import ble.profile.HeartRateMeasurement;
import ble.profile.TemperatureMeasurement;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.UUID;

public class BTLESensorListener extends Thread {

    /**
     * Characteristics whose values are wanted as notifications; readUuids lists feature
     * characteristics that are read once instead. Both sets are filled by the static block below
     * and only read afterwards.
     */
    private static HashSet<UUID> notifyUuids = new HashSet<>(4);
    private static HashSet<UUID> readUuids = new HashSet<>(2);
    /**
     * The standard Client Characteristic Configuration descriptor, written to turn notifications
     * on at the peripheral.
     */
    private static UUID CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    static {
        UUID[] notifyableUuids = new UUID[]{
                HeartRateMeasurement.Companion.getHeartRateUuid(),
                CscMeasurement.Companion.getCscUuid(),
                CyclingPowerMeasurement.Companion.getCyclingPowerUuid(),
                TemperatureMeasurement.Companion.getTemperatureUuid()
        };
        UUID[] readableUuids = new UUID[]{
                BleCSCFeature.FEATURE_UUID,
                BlePowerFeature.FEATURE_UUID
        };

        Collections.addAll(BTLESensorListener.notifyUuids, notifyableUuids);
        Collections.addAll(BTLESensorListener.readUuids, readableUuids);
    }

    /**
     * Held weakly so the sensor thread does not keep the listener alive; the notify methods drop
     * the event when no listener was set or it has been collected.
     */
    private WeakReference<BTLESensorListener.Listener> listener;

    /**
     * Holds the listener resolved at post time strongly until the posted callback runs, so it
     * cannot be collected between posting and delivery.
     */
    private static class DataChangedRunnable implements Runnable {
        private BTLESensorListener.Listener listener;
        private BTLESensorListener sensorListener;
        private DataChangedRunnable(BTLESensorListener.Listener listener, BTLESensorListener sensorListener) {
            this.listener = listener;
            this.sensorListener = sensorListener;
        }
        @Override
        public void run() {
            this.listener.onDataChanged(this.sensorListener);
        }
    }

    private static class ServicesReadyRunnable implements Runnable {
        private BTLESensorListener.Listener listener;
        private BTLESensorListener sensorListener;
        private ServicesReadyRunnable(BTLESensorListener.Listener listener, BTLESensorListener sensorListener) {
            this.listener = listener;
            this.sensorListener = sensorListener;
        }
        @Override
        public void run() {
            this.listener.onServicesReady(this.sensorListener);
        }
    }

    private static class StateChangedRunnable implements Runnable {
        private BTLESensorListener.Listener listener;
        private BTLESensorListener sensorListener;
        private StateChangedRunnable(BTLESensorListener.Listener listener, BTLESensorListener sensorListener) {
            this.listener = listener;
            this.sensorListener = sensorListener;
        }
        @Override
        public void run() {
            this.listener.onStateChanged(this.sensorListener);
        }
    }

    /**
     * Created in init() on the calling thread's looper; every listener callback runs on that
     * thread, not on the GATT or sensor thread.
     */
    private Handler callbackHandler;

    /**
     * Bound to this thread's looper in run(), so it stays null until the thread has started;
     * shutdown() checks for that, requestConnect() and notifyStateChanged() do not.
     */
    private Handler commandHandler;

    public static enum ConnectionState {
        Disconnected, Connecting, Discovering, Connected
    }

    public interface Listener {
        void onStateChanged(BTLESensorListener sensorListener);

        void onServicesReady(BTLESensorListener sensorListener);

        void onDataChanged(BTLESensorListener sensorListener);
    }

    public BlueDev device = null;

    private Context context;
    private ConnectionState connectionState = ConnectionState.Disconnected;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt gatt;
    /**
     * Rebuilt on each successful discovery and consumed from the front by
     * subscribeNextCharacteristic, one GATT operation at a time.
     */
    private LinkedList<BluetoothGattCharacteristic> pendingCharacteristics;
    private boolean stopRequested = false;

    /**
     * Keyed by characteristic UUID and created lazily on the first stored value, so it is null
     * until some read or notification has arrived.
     */
    private HashMap<UUID, GattData> characteristicHandlers;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Discovery is started only after a connection is reported; its result arrives in
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectionState = ConnectionState.Discovering;
                notifyStateChanged();
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectionState = ConnectionState.Disconnected;
                notifyStateChanged();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On failure the queue is left as it was and no subscriptions start; the disconnect is
            // reported later through onConnectionStateChange.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Logger2.d("GATT service discovery failed: %d", status);
                gatt.disconnect();
                return;
            }
            Logger2.d("GATT Services Discovered");
            pendingCharacteristics = new LinkedList<>();
            for (BluetoothGattService service : gatt.getServices()) {
                // Two modes: with no stored properties or in setup mode, notifiable
                // characteristics are recorded on the device and queued, and feature
                // characteristics are queued without being recorded; otherwise only
                // characteristics matching a stored property's service and characteristic UUIDs
                // are queued.
                if (device.availableProperties.isEmpty() || device.setupMode) {
                    // devices without available properties get all notifiable characteristics added to list
                    // as do devices in setup mode
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        characteristic.getUuid();
                        boolean notify = BTLESensorListener.notifyUuids.contains(characteristic.getUuid());
                        boolean read = BTLESensorListener.readUuids.contains(characteristic.getUuid());
                        if (notify) {
                            device.addAvailableCharacteristic(characteristic);
                        }
                        if (notify || read) {
                            pendingCharacteristics.add(characteristic);
                        }
                    }
                } else {
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        for (BlueDevProperty property : device.availableProperties) {
                            if ( property.getServiceUUID().equals(service.getUuid()) && property.getCharacteristicUUID().equals(characteristic.getUuid())) {
                                pendingCharacteristics.add(characteristic);
                                break;
                            }
                        }
                    }
                }
            }
            // Posted before the queue is processed, so the listener sees the device's available
            // properties while subscriptions are still being written.
            notifyServicesReady();
            subscribeNextCharacteristic(gatt);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A completed read is stored like a notification and then the next queued item is
            // started.
            registerCharacteristic(characteristic);
            subscribeNextCharacteristic(gatt);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Android allows one outstanding GATT operation, so the queue only advances when the
            // previous descriptor write has completed.
            super.onDescriptorWrite(gatt, descriptor, status);
            subscribeNextCharacteristic(gatt);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Runs on a Bluetooth callback thread; the stored value is replaced under the lock and
            // the listener is told on the callback handler's thread.
            registerCharacteristic(characteristic);
            notifyDataChanged();
        }

    };

    public BTLESensorListener(BlueDev device) {
        Logger2.d("Created a:" + device.address + ", c:" + device.circ);
        this.device = device;
    }

    private void notifyDataChanged() {
        WeakReference<BTLESensorListener.Listener> weakReference = this.listener;
        if (weakReference == null) return;
        BTLESensorListener.Listener l = weakReference.get();
        if (l == null) return;
        this.callbackHandler.post(new BTLESensorListener.DataChangedRunnable(l, this));
    }

    private void notifyServicesReady() {
        WeakReference<BTLESensorListener.Listener> weakReference = this.listener;
        if (weakReference == null) return;
        BTLESensorListener.Listener l = weakReference.get();
        if (l == null) return;
        this.callbackHandler.post(new BTLESensorListener.ServicesReadyRunnable(l, this));
    }

    private void notifyStateChanged() {
        WeakReference<BTLESensorListener.Listener> weakReference = this.listener;
        if (weakReference == null) return;
        BTLESensorListener.Listener l = weakReference.get();
        if (l == null) return;
        if (this.commandHandler.getLooper().getThread().isAlive()) {
            this.callbackHandler.post(new BTLESensorListener.StateChangedRunnable(l, this));
        }
    }

    /**
     * Returns the GattData type matching the UUID; CSC and power measurements also receive the
     * previous object and the wheel circumference. Any other UUID, including the feature UUIDs,
     * gives null, so those never get a map entry.
     */
    private GattData createCharacteristicHandler(UUID uuid, GattData oldValue, BluetoothGattCharacteristic characteristic) {
        if (CyclingPowerMeasurement.Companion.getCyclingPowerUuid().equals(uuid)) {
            return new CyclingPowerMeasurement(oldValue, characteristic, device.circ);
        } else if (HeartRateMeasurement.Companion.getHeartRateUuid().equals(uuid)) {
            return new HeartRateMeasurement(characteristic);
        } else if (BatteryLevel.Companion.getBatteryUuid().equals(uuid)) {
            return new BatteryLevel(characteristic);
        } else if (CscMeasurement.Companion.getCscUuid().equals(uuid)) {
            return new CscMeasurement(oldValue, characteristic, device.circ);
        } else if (TemperatureMeasurement.Companion.getTemperatureUuid().equals(uuid)) {
            return new TemperatureMeasurement(characteristic);
        }
        return null;
    }

    /**
     * Turns the two feature characteristics into BleFeature objects; every other UUID gives null.
     */
    private BleFeature createFeature(final BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();
        if (BleCSCFeature.FEATURE_UUID.equals(uuid)) {
            return new BleCSCFeature(characteristic);
        } else if (BlePowerFeature.FEATURE_UUID.equals(uuid)) {
            return new BlePowerFeature(characteristic);
        }
        return null;
    }

    /**
     * An empty queue marks the connection Connected. Otherwise the front item is removed: a
     * notifiable item with a configuration descriptor has notifications enabled and the method
     * returns to wait for onDescriptorWrite; a feature item is read and the method waits for
     * onCharacteristicRead. Anything else falls through to the recursive call, so a run of skipped
     * items recurses once per item.
     */
    private void subscribeNextCharacteristic(final BluetoothGatt gatt) {
        if (this.pendingCharacteristics.size() == 0) {
            this.connectionState = ConnectionState.Connected;
            notifyStateChanged();
            return;
        }

        BluetoothGattCharacteristic characteristic = this.pendingCharacteristics.remove(0);
        int readable = 0x10;
        if ((characteristic.getProperties() | readable) > 0) {
            boolean notifyable = this.notifyUuids.contains(characteristic.getUuid());
            boolean shouldRead = this.readUuids.contains(characteristic.getUuid());
            if (notifyable) {
                Logger2.d("Subscribing: %s", characteristic.getUuid());
                // This enables delivery only on the phone side; the descriptor write below tells
                // the peripheral to send.
                gatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_DESCRIPTOR);
                // Without the descriptor no write callback would come, so the code falls through
                // to the read check and then to the next item.
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                    return;
                }
            }
            if (shouldRead) {
                Logger2.d("Reading: %s", characteristic.getUuid());
                // readCharacteristic returns false when the read cannot be started; the item is
                // then skipped rather than stalling the queue.
                if (gatt.readCharacteristic(characteristic)) {
                    return;
                }
            }
        }
        // No operation was issued for this item, so no callback will advance the queue.
        subscribeNextCharacteristic(gatt);
    }

    /**
     * The first value for a UUID may set a feature on the device and creates a fresh handler;
     * later values build a new handler from the old one, and a null result keeps the old one.
     * Example: the first CSC notification stores CscMeasurement(null, …), the second replaces it
     * with CscMeasurement(first, …). Feature UUIDs never get an entry, so each read of one reaches
     * setFeature again.
     */
    private void registerCharacteristic(BluetoothGattCharacteristic characteristic) {
        synchronized (this) {
            if (this.characteristicHandlers == null) {
                this.characteristicHandlers = new HashMap<>();
            }

            if (this.characteristicHandlers.containsKey(characteristic.getUuid())) {
                GattData oldValue = this.characteristicHandlers.get(characteristic.getUuid());
                GattData newValue = createCharacteristicHandler(characteristic.getUuid(), oldValue, characteristic);
                if (newValue != null) {
                    this.characteristicHandlers.put(characteristic.getUuid(), newValue);
                }
            } else {
                BleFeature feature = createFeature(characteristic);

                if (feature != null) {
                    this.device.setFeature(feature);
                }

                GattData data = createCharacteristicHandler(characteristic.getUuid(), null, characteristic);
                if (data != null) {
                    this.characteristicHandlers.put(data.getUuid(), data);
                }
            }
        }
    }

    /**
     * new Handler() binds to the calling thread's looper, so this must be called from a thread
     * that has one, and before start().
     */
    public void init(Context context, BluetoothAdapter adapter) {
        this.context = context;
        this.bluetoothAdapter = adapter;
        this.callbackHandler = new Handler();
    }

    /**
     * The flag is read by the command handler, which quits the looper and lets run() disconnect
     * and close. If the thread has not started yet, the flag alone makes its first message quit.
     */
    public void shutdown() {
        synchronized (this) {
            stopRequested = true;
            if (this.commandHandler != null) {
                commandHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Only enabled properties with stored data contribute, and data for which countExceeds(1) is
     * true is skipped. Power is summed: two power properties reporting 120 and 80 give 200, plus
     * any "power" value already present. Each distinct GattData gets recordEvent(true) once after
     * the loop, even when speed and cadence share one CscMeasurement; temperature data is not
     * added to that set.
     */
    public void fillContentValues(ContentValues contentValues) {
        synchronized (this) {
            HashSet<GattData> values = new HashSet<>(5);
            for (int i = 0; i < this.device.availableProperties.size(); i++) {
                BlueDevProperty property = this.device.availableProperties.get(i);
                if (property.getEnabled()) {
                    GattData data = null;
                    if (this.characteristicHandlers != null && property.getCharacteristicUUID() != null
                            && this.characteristicHandlers.containsKey(property.getCharacteristicUUID())) {
                        data = this.characteristicHandlers.get(property.getCharacteristicUUID());
                    }
                    if (data == null) {
                        continue;
                    }
                    if (data.countExceeds(1)) {
                        continue;
                    }

                    // The casts assume each property type is stored against the matching
                    // measurement class.
                    switch (property.getPropertyType()) {
                        case S:
                            CscMeasurement csc1 = (CscMeasurement) data;
                            if (csc1.getWheelPresent()) {
                                // Speed is written only when non-negative, while wheel revolutions
                                // are written whenever wheel data is present.
                                if (csc1.getSpeed() >= 0.) {
                                    contentValues.put("speed", csc1.getSpeed());
                                }

                                contentValues.put("wheelr", csc1.getWheelRevs());
                            }
                            values.add(data);
                            break;

                        case C:
                            CscMeasurement csc2 = (CscMeasurement) data;
                            if (csc2.getCrankPresent()) {
                                contentValues.put("cadence", csc2.getCrankRpm());
                                contentValues.put("crankr", csc2.getCrankRevs());
                            }
                            values.add(data);
                            break;

                        case P:
                            // Starting from any existing value lets several power properties add
                            // up in one call.
                            Integer currentPower = contentValues.getAsInteger("power");
                            if (currentPower == null) {
                                currentPower = 0;
                            }
                            CyclingPowerMeasurement power = (CyclingPowerMeasurement) data;
                            contentValues.put("power",
                                    power.getAveragePower() + currentPower);
                            values.add(data);
                            break;
                        case T:
                            TemperatureMeasurement tempData = (TemperatureMeasurement) data;
                            contentValues.put("temp", tempData.temperature);
                            break;
                        case HR:
                            HeartRateMeasurement hr = (HeartRateMeasurement) data;
                            contentValues.put("heart_rate", hr.getHeartRate());
                            values.add(data);
                            break;
                    }
                }
            }

            for (GattData data : values) {
                data.recordEvent(true);
            }
        }
    }

    /**
     * The GATT object is kept, so a later connect() can reconnect it with gatt.connect(); no state
     * change is posted here.
     */
    public void disconnect() {
        if (gatt == null) {
            return;
        }

        gatt.disconnect();
        connectionState = ConnectionState.Disconnected;
    }

    /**
     * Exceptions from close() are ignored and the reference is cleared, so the next connect()
     * creates a new GATT.
     */
    private void closeGatt() {
        if (gatt == null) return;
        try {
            gatt.close();
        } catch (Exception e) { }
        gatt = null;
    }

    /**
     * With a GATT for the same address: Discovering returns true with no action, Disconnected
     * attempts a reconnection, and Connecting or Connected return false. Otherwise a new GATT is
     * created for the device address. False also results when there is no adapter or address.
     */
    private boolean connect() {

        Logger2.d("Attempting connection to '%s'", getDeviceName());
        if (this.bluetoothAdapter == null || getAddress() == null) {
            return false;
        }

        // if the gatt already exists, and not null, try reconnect else if connected, do nothing
        // else continue and connect
        if (gatt != null && getAddress().equals(gatt.getDevice().getAddress()) ) {
            if (connectionState == ConnectionState.Discovering) {
                Logger2.d("Connect called in DISCOVERING");
                return true;
            } else if (connectionState == ConnectionState.Disconnected) {
                Logger2.d("Found live matching gatt for '%s', attempting reconnection", getDeviceName());
                if (gatt.connect()) {
                    connectionState = ConnectionState.Connecting;
                    notifyStateChanged();
                    return true;
                }
            }
            return false;
        } else {
            BluetoothDevice newDevice = bluetoothAdapter.getRemoteDevice(this.getAddress());
            if (newDevice == null) return false;
            Logger2.d("Creating gatt and connecting to '%s'", getDeviceName());
            // autoConnect is false, so this is a direct connection attempt; unlike the
            // reconnection branch, no state change is posted.
            gatt = newDevice.connectGatt(this.context, false, gattCallback);
            connectionState = ConnectionState.Connecting;
            return true;
        }
    }

    @Override
    @SuppressLint({"NewApi", "InlinedApi"})
    public void run() {
        setName("BTLESensorListener: "+this.getDeviceName());
        // Must precede creating the handler below, which binds to this thread's looper.
        Looper.prepare();
        this.commandHandler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                if (stopRequested) {
                    Looper.myLooper().quit();
                } else if (BTLESensorListener.this.bluetoothAdapter != null) {
                    connect();
                }
            }
        };

        // trigger first message to start connect
        this.commandHandler.sendEmptyMessage(0);
        // Blocks until shutdown() makes the handler quit the looper; cleanup follows on this
        // thread.
        Looper.loop();
        disconnect();
        closeGatt();
    }

    public ConnectionState getConnectionState() {
        synchronized (this) {
            return this.connectionState;
        }
    }

    /**
     * Returns the live map, not a copy, so callers use it outside the lock while callbacks may
     * replace its values.
     */
    public HashMap<UUID, GattData> getCharacteristicHandlers() {
        synchronized (this) {
            return this.characteristicHandlers;
        }
    }

    /**
     * Measurements receive the circumference when they are built, so a change affects only values
     * created afterwards.
     */
    public void setCircumference(double circ) {
        device.circ = circ;
    }

    public void setListener(BTLESensorListener.Listener l) {
        listener = new WeakReference<>(l);
    }

    /**
     * Needs run() to have created the command handler already; always returns true whatever
     * connect() later decides.
     */
    public boolean requestConnect() {
        this.commandHandler.sendEmptyMessage(0);
        return true;
    }

    public String getAddress() {
        return device.address;
    }

    public String getDeviceName() {
        return device.name;
    }
}
