/*
 * Creates a SensorConnection for the network type given in the connection parameters.
 */
package sensor;

import android.content.Context;

import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;

import sensor.SensorConnection.ConnectionListener;
import sensor.SensorConnection.EventListener;

public class SensorConnectionFactory {

    public static SensorConnection create(Context context, ConnectionParams connectionParams, ConnectionListener listener,
            EventListener connectionListener) {

        // The network type is read once and compared by reference to the enum constants.
        NetworkType networkType = connectionParams.getNetworkType();

        // BTLE, ANT and SIM all build the same SensorConnection; any other type, including null,
        // ends in an AssertionError that names it.
        if (networkType == NetworkType.BTLE) {
            return new SensorConnection(context, connectionParams, listener, connectionListener);
        } else if (networkType == NetworkType.ANT) {
            return new SensorConnection(context, connectionParams, listener, connectionListener);
        } else if (networkType == NetworkType.SIM) {
            return new SensorConnection(context, connectionParams, listener, connectionListener);
        } else {
            throw new AssertionError("Unexpected networkType " + networkType);
        }
    }

}
