package simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.Heartrate;
import com.ralrevio.connector.capabilities.HeartrateData;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;

import app.units.RatePerSecond;
import devices.factory.AbstractDevice;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A simulated heart-rate sensor connects, offers its capability and streams values to it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SimDeviceTest {

    @Test
    public void simulatedHeartRateReachesCapabilityListener() {
        ConnectionParams params = ConnectionParams.deserialize("{\"networkType\":\"SIM\",\"sensorType\":\"HEARTRATE\","
                + "\"deviceName\":\"Sim HR\",\"ProductType\":\"GENERIC_HEARTRATE\",\"ID\":\"sim-1\"}");
        assertNotNull(params);

        final List<String> events = new ArrayList<>();
        final List<CapabilityType> capabilities = new ArrayList<>();
        AbstractDevice.DeviceListener listener = new AbstractDevice.DeviceListener() {
            @Override public void onConnected(AbstractDevice d) { events.add("connected"); }
            @Override public void onReady(AbstractDevice d) { events.add("ready"); }
            @Override public void onDisconnected(AbstractDevice d) { events.add("disconnected"); }
            @Override public void onError(AbstractDevice d, HardwareConnectorEnums.SensorConnectionError e) { events.add("error"); }
            @Override public void onStateChanged(AbstractDevice d) { events.add("state"); }
            @Override public void onCapabilityDetected(AbstractDevice d, CapabilityType t) { capabilities.add(t); }
            @Override public void onInfoUpdated(AbstractDevice d, String k, String v) { }
        };

        SimDevice device = new SimDevice(RuntimeEnvironment.getApplication(), params, listener);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

        assertEquals(HardwareConnectorEnums.SensorConnectionState.CONNECTED, device.getConnectionState());
        assertEquals(List.of("ready"), events);
        assertEquals(List.of(CapabilityType.Heartrate), capabilities);

        Heartrate heartrate = (Heartrate) device.getCapability(CapabilityType.Heartrate);
        List<HeartrateData> received = new ArrayList<>();
        heartrate.addListener(received::add);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // The simulator walks from 100 bpm in steps of 5, one reading a second; the first went
        // out before the listener was added.
        assertEquals(3, received.size());
        assertEquals(RatePerSecond.fromPerMinute(110), received.get(0).getHeartrate());
        assertEquals(RatePerSecond.fromPerMinute(120), received.get(2).getHeartrate());

        device.close();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(events.contains("disconnected"));
        assertEquals(HardwareConnectorEnums.SensorConnectionState.DISCONNECTED, device.getConnectionState());
    }
}
