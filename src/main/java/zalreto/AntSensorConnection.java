/*
 * Connects to an ANT sensor by handing the context, parameters and listener to
 * BikeSpeedOrCadenceConnection together with the fixed flags false and true.
 */
package zalreto;

import android.content.Context;

import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;

import devices.factory.AbstractDevice;

public class AntSensorConnection extends BikeSpeedOrCadenceConnection {
    public AntSensorConnection(Context context,
                               ANTSensorConnectionParams params,
                               AbstractDevice.DeviceListener deviceListener) {
        super(context, params, deviceListener, false, true);
    }
}
