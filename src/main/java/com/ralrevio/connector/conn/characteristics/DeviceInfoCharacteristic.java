/*
 * Reads standard device-information values (name, revisions, manufacturer, model, serial, system
 * id) from incoming packets, stores each under its type name in a per-device SharedPreferences
 * file, and announces it to listeners. The constructor sets up that file and turns the supplied
 * characteristic map into one keyed by DeviceInfo.Type. onPacket turns a recognised packet into a
 * type/string pair, saves it, then posts it to listeners. getInfo reads from the same file, so
 * values saved for a device id can be read back later.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.DeviceInfo;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.GattConnection;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.ByteUtils;

import logging.Logger2;
import deviceinfo.FirmwareRevisionPacket;
import deviceinfo.HardwareRevisionPacket;
import deviceinfo.ManufacturerNamePacket;
import deviceinfo.ModelNumberPacket;
import deviceinfo.SerialNumberPacket;
import deviceinfo.SoftwareRevisionPacket;
import deviceinfo.SystemIdPacket;
import devicename.DeviceNamePacket;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class DeviceInfoCharacteristic extends CharacteristicHelper implements DeviceInfo {
    private static final Logger2 LOG = new Logger2("DeviceInfo_Helper");

    /**
     * A CopyOnWriteArraySet, so the same listener added twice is held once, and listeners can be
     * added or removed while a posted runnable iterates the set.
     */
    final CopyOnWriteArraySet<DeviceInfoListener> infoListeners = new CopyOnWriteArraySet<>();

    private final GattConnection connection;

    /**
     * Keyed by DeviceInfo.Type, not by BTLECharacteristic.Type; filled only by the five-argument
     * constructor.
     */
    private final Map<Type, BTLECharacteristic> characteristics = new HashMap<>();

    /**
     * The file name includes the device id, so each device keeps its own stored values.
     */
    private final SharedPreferences preferences;
    /**
     * One editor, created once and reused; each onPacket write calls apply, which saves
     * asynchronously.
     */
    private final SharedPreferences.Editor preferencesEditor;

    public DeviceInfoCharacteristic(Context context,
                                    String deviceId,
                                    CharacteristicHost host) {
        // Passing null characteristics leaves the characteristics map empty, and the connection is
        // null.
        this(context, deviceId, host, null, null);
    }

    public DeviceInfoCharacteristic(Context context,
                                    String deviceId,
                                    CharacteristicHost host,
                                    Map<BTLECharacteristic.Type, BTLECharacteristic> characteristics,
                                    GattConnection gc) {
        super(host);
        this.preferences = context.getSharedPreferences("DeviceInfo_Helper-" + deviceId, Context.MODE_PRIVATE);
        this.preferencesEditor = preferences.edit();

        // Each known characteristic is copied under its DeviceInfo.Type. A type that is absent
        // from the input map gets no entry.
        if (characteristics != null) {
            BTLECharacteristic c;

            if ((c = characteristics.get(BTLECharacteristic.Type.GENERAL_DEVICE_NAME)) != null) {
                this.characteristics.put(DeviceInfo.Type.DEVICE_NAME, c);
            }
            if ((c = characteristics.get(BTLECharacteristic.Type.DEVICE_FIRMWARE_REV)) != null) {
                this.characteristics.put(DeviceInfo.Type.FIRMWARE_REVISION, c);
            }
            if ((c = characteristics.get(BTLECharacteristic.Type.DEVICE_HARDWARE_REV)) != null) {
                this.characteristics.put(DeviceInfo.Type.HARDWARE_REVISION, c);
            }
            if ((c = characteristics.get(BTLECharacteristic.Type.DEVICE_MANUFACTURER_NAME)) != null) {
                this.characteristics.put(DeviceInfo.Type.MANUFACTURER_NAME, c);
            }
            if ((c = characteristics.get(BTLECharacteristic.Type.DEVICE_MODEL_NUMBER)) != null) {
                this.characteristics.put(DeviceInfo.Type.MODEL_NUMBER, c);
            }
            if ((c = characteristics.get(BTLECharacteristic.Type.DEVICE_SOFTWARE_REV)) != null) {
                this.characteristics.put(DeviceInfo.Type.SOFTWARE_REVISION, c);
            }
            if ((c = characteristics.get(BTLECharacteristic.Type.GENERAL_DEVICE_NAME)) != null) {
                this.characteristics.put(DeviceInfo.Type.DEVICE_NAME, c);
            }
            if ((c = characteristics.get(BTLECharacteristic.Type.DEVICE_SERIAL_NUMBER)) != null) {
                this.characteristics.put(DeviceInfo.Type.SERIAL_NUMBER, c);
            }
        }

        this.connection = gc;
    }

    /**
     * Logs every value, but posts work only when listeners exist. The runnable reads the live set
     * when it runs, so a listener added between the post and the run also receives the value.
     */
    private void notifyDeviceInfo(final DeviceInfo.Type type, final String info) {

        LOG.i("notifyDeviceInfoData", type, info);

        if (infoListeners.isEmpty()) {
            return;
        }

        MainThread.post(new Runnable() {
            @Override
            public void run() {
                for (DeviceInfo.DeviceInfoListener listener : infoListeners) {
                    listener.onDeviceInfo(type, info);
                }
            }
        });
    }

    @Override
    public void onConnected() {
        super.onConnected();
        // The DeviceInfo capability is registered on every connect, before any info packet has
        // arrived.
        registerCapability(Capability.CapabilityType.DeviceInfo);
    }

    @Override
    public void onPacket(Packet packet) {
        // A packet type not matched by a case leaves type null, and the packet is ignored after
        // the switch.
        Type type = null;
        String info = null;
        switch (packet.getType()) {
            case DeviceNamePacket: {
                DeviceNamePacket pkt = (DeviceNamePacket) packet;
                type = Type.DEVICE_NAME;
                info = pkt.getDeviceName();
                break;
            }
            case FirmwareRevisionPacket: {
                FirmwareRevisionPacket pkt = (FirmwareRevisionPacket) packet;
                type = Type.FIRMWARE_REVISION;
                info = pkt.getFirmwareRevision();
                break;
            }
            case HardwareRevisionPacket: {
                HardwareRevisionPacket pkt = (HardwareRevisionPacket) packet;
                type = Type.HARDWARE_REVISION;
                info = pkt.getHardwareRevision();
                break;
            }
            case ManufacturerNamePacket: {
                ManufacturerNamePacket pkt = (ManufacturerNamePacket) packet;
                type = Type.MANUFACTURER_NAME;
                info = pkt.getManufacturerName();
                break;
            }
            case ModelNumberPacket: {
                ModelNumberPacket pkt = (ModelNumberPacket) packet;
                type = Type.MODEL_NUMBER;
                info = pkt.getModelNumber();
                break;
            }
            case SerialNumberPacket: {
                SerialNumberPacket pkt = (SerialNumberPacket) packet;
                type = Type.SERIAL_NUMBER;
                info = pkt.getSerialNumber();
                break;
            }
            case SoftwareRevisionPacket: {
                SoftwareRevisionPacket pkt = (SoftwareRevisionPacket) packet;
                type = Type.SOFTWARE_REVISION;
                info = pkt.getSoftwareRevision();
                break;
            }
            case SystemIdPacket: {
                SystemIdPacket pkt = (SystemIdPacket) packet;
                type = Type.SYSTEM_ID;
                // The system id bytes are reported as a hexadecimal string.
                info = ByteUtils.toHexString(pkt.getSystemId());
                break;
            }
        }

        // A null string, for example a device name packet with no name, is neither stored nor
        // sent. The value is saved before listeners are told, so getInfo called from a listener
        // already returns it.
        if (type != null && info != null) {
            preferencesEditor.putString(type.name(), info).apply();
            notifyDeviceInfo(type, info);
        }
    }

    @Override
    protected void clearState() {
        // Only listeners are dropped; stored values remain in preferences and getInfo still
        // returns them.
        infoListeners.clear();
    }

    @Override
    public void addListener(DeviceInfoListener listener) {
        infoListeners.add(listener);
    }

    @Override
    public String getInfo(Type type) {
        // Returns null for any type never received for this device id.
        return preferences.getString(type.name(), null);
    }

    @Override
    public void removeListener(DeviceInfoListener listener) {
        infoListeners.remove(listener);
    }
}
