/*
 * Tests three paths of the trainer and firmware code with no real device. Characteristics are
 * built from a platform GATT characteristic holding given bytes and turned into packets, and the
 * host stub resolves only DeviceInfo, through a dynamic proxy that returns a fixed serial. The
 * spindown test sends one control-point packet and checks the decoded values at a proxy listener.
 * The firmware-check test starts a local server holding a firmware list, sends a revision packet
 * and then a device-info response, and waits for the listener to name the old and new versions;
 * the last test only checks the image URL built from a parsed entry.
 */
package com.ralrevio.connector.conn.characteristics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import app.wahoo.listeners.BikeTrainerListener;
import app.wahoo.listeners.TrainerData;
import appserver.AppServer;

import com.evdetor.mobile.AppHost;
import com.google.gson.JsonParser;

import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.DeviceInfo;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.GattConnection;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.packets.Packet;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A trainer's spindown-result notification is decoded and handed to the trainer's listeners; the firmware check reads
 * the product's firmware list from the update host (its stand-in, with the stored list).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TrainerSpindownTest {

    /**
     * A dynamic proxy: getInfo returns "SN-1" and every other method returns null.
     */
    private final DeviceInfo deviceInfo = (DeviceInfo) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{DeviceInfo.class}, (p, m, a) -> m.getName().equals("getInfo") ? "SN-1" : null);

    private final ControlPointHelper.ControlPointHost host = new ControlPointHelper.ControlPointHost() {
        // Only DeviceInfo resolves; any other capability type gives null.
        @Override public Capability resolveCapability(CapabilityType type) { return type == CapabilityType.DeviceInfo ? deviceInfo : null; }
        @Override public void notifyCapabilityRegistered(CapabilityType type) { }
        @Override public boolean isConnected() { return true; }
        @Override public ProductType getProductType() { return ProductType.WAHOO_KICKR; }
        // No GATT connection is given, so the tests hand packets straight to onPacket.
        @Override public GattConnection getBtleConnection() { return null; }
    };

    /**
     * The same control-point UUID builds the trainer and carries the spindown packet.
     */
    private static BTLECharacteristic controlPoint(byte... value) {
        return characteristic("a026e005-0a7d-4ab3-97fa-f1500f9feb8b", value);
    }

    private static BTLECharacteristic characteristic(String uuid, byte... value) {
        BluetoothGattCharacteristic gatt = new BluetoothGattCharacteristic(UUID.fromString(uuid), 0, 0);
        // The bytes are stored on the platform object before fromGatt wraps it.
        gatt.setValue(value);
        return BTLECharacteristic.fromGatt(gatt);
    }

    @Test
    public void spindownResultReachesListener() {
        // controlPoint() with no bytes gives an empty characteristic just to construct the
        // trainer.
        BikeTrainerCharacteristic trainer = new BikeTrainerCharacteristic(host, controlPoint(), RuntimeEnvironment.getApplication());
        List<TrainerData> received = new ArrayList<>();
        // As a proxy the listener needs to handle only onTrainerData; every other call returns
        // null.
        trainer.addListener((BikeTrainerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{BikeTrainerListener.class}, (p, m, a) -> {
                    if (m.getName().equals("onTrainerData")) received.add((TrainerData) a[0]);
                    return null;
                }));

        // Op code 0x5a (spindown result): speed 2500 = 25.00 km/h, power 150 W, cadence 90 rpm.
        trainer.onPacket(Packet.fromCharacteristic(controlPoint(new byte[]{0x5a, (byte) 0xc4, 0x09, (byte) 150, 0, 90})));
        // Delivery to the listener is checked only after the main looper has run its queue.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        // The bytes c4 09 read little-endian give 0x09c4 = 2500, and 2500 / 100 = 25.0 km/h.
        assertEquals(25.0f, received.get(0).getSpeed(), 0.001f);
        // Power is read from the bytes 150, 0 as a little-endian 16-bit value, giving 150; cadence
        // is the single last byte, 90.
        assertEquals(150f, received.get(0).getPower(), 0.001f);
        assertEquals(90, received.get(0).getCadence());
    }

    /** The firmware check, once a sensor has sent its firmware revision and device info, reads its product's list. */
    @Test
    public void firmwareCheckReadsTheProductsList() throws Exception {
        // The server is started before the try and stopped in finally whatever the outcome.
        AppServer server = new AppServer();
        server.start();
        try {
            // The update host's list for product 0a 0b of vendor 01: 1.2.0 is current.
            server.store().add("firmware", JsonParser.parseString("{\"product\": \"0a0b01\", \"list\": [{\"firmware_name\": \"kickr\","
                    + " \"firmware_directory\": \"0a0b01\", \"firmware_vendor\": \"01\", \"firmware_version\": \"1.2.0\","
                    + " \"firmware_comment\": \"\", \"firmware_current_version\": true}]}").getAsJsonObject(), 0);
            List<String> named = new ArrayList<>();
            // The proxy records each onNamedValue call as "first -> second", reports itself
            // connected as a WAHOO_KICKR, and returns null for anything else.
            FirmwareCharacteristic.FirmwareListener sensor = (FirmwareCharacteristic.FirmwareListener) Proxy.newProxyInstance(
                    getClass().getClassLoader(), new Class<?>[]{FirmwareCharacteristic.FirmwareListener.class}, (p, m, a) -> {
                        if (m.getName().equals("onNamedValue")) named.add(a[0] + " -> " + a[1]);
                        return m.getName().equals("getProductType") ? ProductType.WAHOO_KICKR : m.getName().equals("isConnected") ? Boolean.TRUE : null;
                    });
            String fcp = "a026e002-0a7d-4ab3-97fa-f1500f9feb8b";
            // The helper is built on the fcp characteristic, and the device-info response below is
            // sent on the same UUID.
            FirmwareCharacteristic firmware = new FirmwareCharacteristic(sensor, characteristic(fcp), RuntimeEnvironment.getApplication());

            // This packet comes from a second characteristic and carries the revision text
            // "1.0.0", which becomes the left side of the named pair.
            firmware.onPacket(Packet.fromCharacteristic(characteristic("00002a26-0000-1000-8000-00805f9b34fb", "1.0.0".getBytes())));
            // A response (0x01) to read device info (0x20): success, product 0a 0b, vendor 01, platform 2.
            firmware.onPacket(Packet.fromCharacteristic(characteristic(fcp, (byte) 0x01, (byte) 0x20, (byte) 0x01, (byte) 0x0a, (byte) 0x0b,
                    (byte) 0x01, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 2)));
            // The list lookup completes asynchronously, so the test waits until a named value has
            // arrived.
            AppHost.INSTANCE.waitUntil(() -> !named.isEmpty());

            // Exactly one pair is named, from the sensor's 1.0.0 to the list's current 1.2.0.
            assertEquals(List.of("1.0.0 -> 1.2.0"), named);
        } finally {
            server.stop();
        }
    }

    /** The upgraders fetch a firmware image from the update host over HTTPS. */
    @Test
    public void firmwareImageIsFetchedOverHttps() {
        // fromJson parses a JSON array into entries, and get(0) takes its single entry.
        FirmwareVersion kickr = FirmwareVersion.fromJson("[{\"firmware_name\": \"kickr\", \"firmware_directory\": \"0a0b01\","
                + " \"firmware_vendor\": \"01\", \"firmware_version\": \"1.2.0\", \"firmware_comment\": \"\"}]").get(0);

        // The URL is built from the entry's directory, name, vendor and version, with the
        // extension for the BIN file type.
        assertEquals("https://update.example/0a0b01/kickr_01.1.2.0.bin", kickr.getUrl(FirmwareVersion.FirmwareFileType.BIN));
    }
}
