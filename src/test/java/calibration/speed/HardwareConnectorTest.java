/*
 * Exercises the sensor hub against Robolectric's Bluetooth shadows and a simulated sensor, with
 * every wait done by advancing the main looper's clock. hardwareListener records hub-level events
 * as short strings in hubEvents; JUnit builds a fresh test object for each test, so the list
 * starts empty every time. Discovery is driven by handing a hand-built advertisement to every LE
 * scan callback the hub registered, and the simulated connection is driven only by clock ticks.
 * The battery case builds a GATT service on the shadow device and signals a connection so the
 * connection code reads it; uuid and waitUntil serve that case.
 */
package calibration.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.os.Looper;

import app.units.RatePerSecond;

import com.evdetor.mobile.RWApp;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.connector.capabilities.BatteryData;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Heartrate;
import com.ralrevio.connector.capabilities.HeartrateData;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import sensor.SensorConnection;

/** The hub finds an advertising heart-rate sensor, connects a simulated one that streams values, and reads a BLE sensor's
 *  battery level. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HardwareConnectorTest {

    private final List<String> hubEvents = new ArrayList<>();

    private final HardwareListener hardwareListener = new HardwareListener() {
        // Each callback appends a readable line such as BTLE:HARDWARE_READY, so a test can compare
        // the whole event history with one equals.
        @Override public void onHardwareStateChanged(HardwareConnectorTypes.NetworkType n, HardwareConnectorEnums.HardwareConnectorState s) { hubEvents.add(n + ":" + s); }
        @Override public void onDeviceConnected(SensorConnection c) { hubEvents.add("connected " + c.getName()); }
        @Override public void onDeviceDisconnected(SensorConnection c) { hubEvents.add("disconnected " + c.getName()); }
        // Firmware prompts are ignored; no test here checks them.
        @Override public void onFirmwareUpdateRequired(SensorConnection c, String d, String n) { }
    };

    /**
     * Advances the main looper's clock by the given time and runs everything due in it, so timed
     * work such as the simulator's one-second ticks runs without real waiting.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void discoversAdvertisedHeartRateSensor() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);

        HardwareConnector hub = new HardwareConnector(app, hardwareListener);
        assertTrue(hub.isBtleEnabled());
        // Building the hub with the LE feature and an enabled adapter reports the BTLE network
        // ready, and nothing else, to the hub listener.
        assertEquals(List.of("BTLE:HARDWARE_READY"), hubEvents);

        final List<ConnectionParams> found = new ArrayList<>();
        discovery.ConnectionListener discoveryListener = new discovery.ConnectionListener() {
            @Override public void onConnectionFound(ConnectionParams p) { found.add(p); }
            @Override public void onConnectionLost(ConnectionParams p) { }
            @Override public void onRssiChanged(ConnectionParams p, int rssi) { }
        };
        // Starting discovery registers the hub's scan callbacks, which the loop below reaches
        // through the shadow adapter.
        assertEquals(DiscoveryResult.DiscoveryResultCode.SUCCESS, hub.startDiscovery(discoveryListener));

        // Flags, then the complete list of 16-bit service UUIDs: 0x180D, heart rate.
        byte[] advert = {0x02, 0x01, 0x06, 0x03, 0x03, 0x0D, 0x18};
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        // Every registered callback gets the same advert from one device at -60 dBm, as a scan
        // result would deliver it.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(device, -60, advert);
        }
        // A short idle lets any result the hub posts to the main thread arrive before discovery
        // stops.
        idleFor(10);
        hub.stopDiscovery();

        // One advert yields exactly one found connection: a BTLE heart-rate sensor whose id is
        // BTLE- followed by the device address.
        assertEquals(1, found.size());
        assertEquals(HardwareConnectorTypes.NetworkType.BTLE, found.get(0).getNetworkType());
        assertEquals(HardwareConnectorTypes.SensorType.HEARTRATE, found.get(0).getSensorType());
        assertEquals("BTLE-00:11:22:33:44:55", found.get(0).getId());
    }

    @Test
    public void connectsSimulatedSensorAndDeliversValues() {
        // No Bluetooth setup is done here; the SIM network type is driven by the clock alone.
        HardwareConnector hub = new HardwareConnector(RuntimeEnvironment.getApplication(), hardwareListener);
        // The params are rebuilt from their JSON form, which names the simulated heart-rate
        // product and the id sim-1.
        ConnectionParams params = ConnectionParams.deserialize("{\"networkType\":\"SIM\",\"sensorType\":\"HEARTRATE\","
                + "\"deviceName\":\"Sim HR\",\"ProductType\":\"GENERIC_HEARTRATE\",\"ID\":\"sim-1\"}");

        final List<HeartrateData> received = new ArrayList<>();
        final List<HardwareConnectorEnums.SensorConnectionState> states = new ArrayList<>();
        // The heart-rate listener is attached from onCapabilityDetected, so only values delivered
        // after that call are collected.
        SensorConnection.EventListener eventListener = new SensorConnection.EventListener() {
            @Override
            public void onCapabilityDetected(SensorConnection connection, Capability.CapabilityType type) {
                if (type == Capability.CapabilityType.Heartrate) {
                    ((Heartrate) connection.getCapability(type)).addListener(received::add);
                }
            }
            @Override public void onStateChanged(SensorConnection c, HardwareConnectorEnums.SensorConnectionState s) { states.add(s); }
            @Override public void onError(SensorConnection c, HardwareConnectorEnums.SensorConnectionError e) { }
        };

        SensorConnection connection = hub.requestSensorConnection(params, eventListener);
        // An equal request shares the connection.
        assertEquals(connection, hub.requestSensorConnection(params, eventListener));
        // 3050 ms covers the ticks at 1, 2 and 3 s with 50 ms to spare, so the 3 s reading is in
        // before the checks.
        idleFor(3050);

        // The simulator reports CONNECTING to listeners; its state reads CONNECTED while it ticks.
        assertEquals(List.of(HardwareConnectorEnums.SensorConnectionState.CONNECTING), states);
        assertTrue(connection.isConnected());
        // Readings at 1 s (105, registers the capability), 2 s and 3 s.
        assertEquals(2, received.size());
        // Index 1 is the later of the two collected readings, and it must equal 115 per minute.
        assertEquals(RatePerSecond.fromPerMinute(115), received.get(1).getHeartrate());

        connection.disconnect();
        // 200 ms of clock lets the disconnect reach the listener. Only the last state is checked,
        // so any states reported in between do not matter.
        idleFor(200);
        assertEquals(HardwareConnectorEnums.SensorConnectionState.DISCONNECTED, states.get(states.size() - 1));
    }

    /** J66: a BLE sensor with a battery service, connected through the app's connector: the connection's battery
     *  capability hands the level the sensor reads (30 %: low) to its listener. */
    @Test
    @Config(application = RWApp.class)
    @SuppressWarnings("deprecation")
    public void readsTheBatteryLevelOfABleSensor() {
        // This test runs under RWApp, set by its own @Config, because the connection is obtained
        // through RWApp.getApp()'s connector.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // This is the same address as in the JSON below, so this shadow device is the one the
        // connection opens GATT on.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");

        final List<BatteryData> received = new ArrayList<>();
        SensorConnection.EventListener eventListener = new SensorConnection.EventListener() {
            @Override
            public void onCapabilityDetected(SensorConnection connection, Capability.CapabilityType type) {
                if (type == Capability.CapabilityType.Battery) {
                    ((Battery) connection.getCapability(type)).addListener(received::add);
                }
            }
            @Override public void onStateChanged(SensorConnection c, HardwareConnectorEnums.SensorConnectionState s) { }
            @Override public void onError(SensorConnection c, HardwareConnectorEnums.SensorConnectionError e) { }
        };
        // getOrCreateConnector gives the app's hub. The JSON names only a BTLE heart-rate sensor
        // at that address and says nothing about a battery.
        RWApp.getApp().getOrCreateConnector(hardwareListener).requestSensorConnection(ConnectionParams.deserialize(
                "{\"networkType\":\"BTLE\",\"sensorType\":\"HEARTRATE\",\"deviceName\":\"HRM\",\"bluetoothDevice\":\"00:11:22:33:44:55\"}"),
                eventListener);

        // The sensor comes in range with its battery service; its level reads 30 %.
        waitUntil(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
        // The first GATT client opened on the device is the connection's own.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // A primary service with one readable characteristic holding the single byte 30, built
        // from 16-bit numbers expanded by uuid.
        BluetoothGattService battery = new BluetoothGattService(uuid(0x180F), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(uuid(0x2A19),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        level.setValue(new byte[]{30});
        battery.addCharacteristic(level);
        // The service is added before the simulated connection, so it is present when the
        // connection discovers services.
        shadowOf(gatt).addDiscoverableService(battery);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

        // The connection reads its sensor's details and battery a few seconds after it is up.
        waitUntil(() -> !received.isEmpty());
        // The level arrives as a BatteryData whose text form shows the LOW band rather than the
        // raw 30.
        assertEquals("Data [batteryLevel=LOW]", received.get(0).toString());
    }

    /** J66: a saved BLE speed sensor whose name is no known product connects as the generic speed sensor. */
    @Test
    public void bleSpeedSensorOfUnknownNameIsTheGenericSpeedSensor() {
        // The callbacks do nothing, since only the product type is checked.
        SensorConnection.EventListener eventListener = new SensorConnection.EventListener() {
            @Override public void onCapabilityDetected(SensorConnection c, Capability.CapabilityType t) { }
            @Override public void onStateChanged(SensorConnection c, HardwareConnectorEnums.SensorConnectionState s) { }
            @Override public void onError(SensorConnection c, HardwareConnectorEnums.SensorConnectionError e) { }
        };
        // There is no Bluetooth setup and no idling: the product type is read right after the
        // request, so it is settled from the params alone.
        SensorConnection connection = new HardwareConnector(RuntimeEnvironment.getApplication(), hardwareListener)
                .requestSensorConnection(ConnectionParams.deserialize("{\"networkType\":\"BTLE\",\"sensorType\":\"BIKE_SPEED\","
                        + "\"deviceName\":\"Speed\",\"bluetoothDevice\":\"00:11:22:33:44:55\"}"), eventListener);
        assertEquals(ProductType.GENERIC_BIKE_SPEED, connection.getProductType());
    }

    /**
     * Expands a 16-bit Bluetooth assigned number into the Bluetooth base UUID; for example,
     * uuid(0x180F) gives 0000180f-0000-1000-8000-00805f9b34fb, in lower case because of %04x.
     */
    private static UUID uuid(int code) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", code));
    }

    private static void waitUntil(java.util.function.BooleanSupplier done) {
        // The deadline is 20 s of wall-clock time, while each round moves the looper's clock by
        // 100 ms, so many simulated seconds can pass before it expires.
        long end = System.currentTimeMillis() + 20_000;
        // The condition is checked before any idling, so a condition that already holds returns at
        // once; on timeout an AssertionError fails the test.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idleFor(100);
        }
    }
}
