/*
 * Builds the ANT device for a set of ANT connection parameters by choosing on the connection type.
 * Only the sensor type is handled, by delegating to AntSensorDeviceFactory; any other type ends in
 * an AssertionError.
 */
package devices.factory;

import android.content.Context;

import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;

public class AntDeviceFactory {

    public static AbstractDevice create(Context context,
                                        ANTConnectionParams connectionParams,
                                        AbstractDevice.DeviceListener listener) {

        AbstractDevice device = null;

        // Switching on a null connection type throws NullPointerException before any case is
        // tried.
        switch (connectionParams.getConnectionType()) {
            case SENSOR:
                // The cast assumes that parameters with the SENSOR connection type are
                // ANTSensorConnectionParams; if they are not, it throws ClassCastException.
                device = AntSensorDeviceFactory.create(context, (ANTSensorConnectionParams) connectionParams,
                        listener);
                break;
            default:
                break;
        }

        if (device == null) {
            throw new AssertionError("Unrecognized ANT connection type " + connectionParams.getConnectionType());
        }

        return device;
    }

}
