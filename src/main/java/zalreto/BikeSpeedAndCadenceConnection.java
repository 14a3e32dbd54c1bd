/*
 * Connects to a combined bike speed-and-cadence sensor by passing true for both flags, so speed
 * access is requested first and cadence access follows its result.
 */
package zalreto;

import android.content.Context;

import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import devices.factory.AbstractDevice.DeviceListener;

public class BikeSpeedAndCadenceConnection extends BikeSpeedOrCadenceConnection
{

	public BikeSpeedAndCadenceConnection(Context context, ANTSensorConnectionParams connectionParams, DeviceListener listener)
	{
		super(context, connectionParams, listener, true, true);
	}
}
