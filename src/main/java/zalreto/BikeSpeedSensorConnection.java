/*
 * Connects to a speed-only bike sensor by passing speed true and cadence false, so only speed
 * access is ever requested.
 */
package zalreto;

import android.content.Context;

import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import devices.factory.AbstractDevice.DeviceListener;

public class BikeSpeedSensorConnection extends BikeSpeedOrCadenceConnection
{

	public BikeSpeedSensorConnection(Context context, ANTSensorConnectionParams connectionParams, DeviceListener listener)
	{
		super(context, connectionParams, listener, true, false);
	}
	
}
