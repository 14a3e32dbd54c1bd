/*
 * Creates an ANT heart-rate device from serialized connection params in a plain test application
 * where the ANT plugins are not installed, and records the device listener's callbacks by name in
 * call order. After the main looper runs its queued work, the test expects exactly a ready
 * callback then a state-change callback, and a connection state of DISCONNECTED, with no
 * connected, error or disconnected callback.
 */
package devices.factory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A stored ANT+ heart-rate sensor, created while the ANT+ plugins are not installed, ends disconnected. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AntSensorDeviceFactoryTest {

    /**
     * One name per listener callback, in call order, so the assertion checks both which callbacks
     * came and their order.
     */
    private final List<String> events = new ArrayList<>();

    private final AbstractDevice.DeviceListener listener = new AbstractDevice.DeviceListener() {
        @Override public void onConnected(AbstractDevice d) { events.add("connected"); }
        @Override public void onReady(AbstractDevice d) { events.add("ready"); }
        @Override public void onDisconnected(AbstractDevice d) { events.add("disconnected"); }
        @Override public void onError(AbstractDevice d, HardwareConnectorEnums.SensorConnectionError e) { events.add("error"); }
        @Override public void onStateChanged(AbstractDevice d) { events.add("state changed"); }
        @Override public void onCapabilityDetected(AbstractDevice d, Capability.CapabilityType t) { events.add("capability"); }
        @Override public void onInfoUpdated(AbstractDevice d, String key, String value) { events.add("info"); }
    };

    @Test
    public void heartRateSensorWithoutAntPluginsEndsDisconnected() {
        // deserialize rebuilds the params from JSON naming the network, sensor type, device name,
        // ANT connection and sensor types and device number.
        ConnectionParams params = ConnectionParams.deserialize("{\"networkType\":\"ANT\",\"sensorType\":\"HEARTRATE\","
                + "\"deviceName\":\"HRM\",\"antConnectionTypeId\":\"SENSOR\","
                + "\"antSensorTypeSerialized\":\"ZALRETO_HEART_RATE_SENSOR\",\"deviceNumber\":4321}");

        AbstractDevice device = DeviceFactory.create(RuntimeEnvironment.getApplication(), params, listener);
        // Callbacks posted to the main looper run here, so events is complete before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();

        // No "disconnected" callback is recorded even though the state ends DISCONNECTED, so the
        // state is read from the device rather than inferred from callbacks.
        assertEquals(List.of("ready", "state changed"), events);
        assertEquals(HardwareConnectorEnums.SensorConnectionState.DISCONNECTED, device.getConnectionState());
    }
}
