/*
 * Turns ANT sensor connection parameters into a sensor connection. It picks a connection class by
 * the ANT sensor type and starts the connection before handing it back. Each class receives the
 * same context, parameters and listener, so connection events for the returned device reach that
 * listener.
 */
package devices.factory;

import android.content.Context;

import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;

import zalreto.ZalreToBikePowerConnection;
import zalreto.ZalreToSensorConnection;
import zalreto.AntSensorConnection;
import zalreto.BikeSpeedAndCadenceConnection;
import zalreto.BikeSpeedSensorConnection;
import zalreto.HeartRateSensorConnection;
import zalreto.StrideSpeedDistanceSensor;

public class AntSensorDeviceFactory {

    public static AbstractDevice create(Context context,
                                        ANTSensorConnectionParams connectionParams,
                                        AbstractDevice.DeviceListener listener) {

        ZalreToSensorConnection zalreToSensorConnection = null;

        // A null sensor type makes this switch throw NullPointerException; a type with no case
        // here falls to default and ends in the AssertionError below.
        switch (connectionParams.getAntSensorType()) {
            case ZALRETO_HEART_RATE_SENSOR:
                zalreToSensorConnection = new HeartRateSensorConnection(context, connectionParams, listener);
                break;
            // The cadence-only type maps to AntSensorConnection, not to a cadence-specific class.
            case ZALRETO_BIKE_CADENCE_SENSOR:
                zalreToSensorConnection = new AntSensorConnection(context, connectionParams, listener);
                break;
            case ZALRETO_BIKE_POWER_SENSOR:
                zalreToSensorConnection = new ZalreToBikePowerConnection(context, connectionParams, listener);
                break;
            case ZALRETO_BIKE_SPEED_SENSOR:
                zalreToSensorConnection = new BikeSpeedSensorConnection(context, connectionParams, listener);
                break;
            case ZALRETO_COMBINED_BIKE_SPEED_CADENCE_SENSOR:
                zalreToSensorConnection = new BikeSpeedAndCadenceConnection(context, connectionParams, listener);
                break;

            case ZALRETO_STRIDE_SPEED_DISTANCE_MONITOR:
                zalreToSensorConnection = new StrideSpeedDistanceSensor(context, connectionParams, listener);
                break;

            default:
                break;
        }

        if (zalreToSensorConnection == null) {
            throw new AssertionError("Unrecognized ANT sensor type " + connectionParams.getAntSensorType());
        }

        // The connection is started here, so callers receive a device whose connect call has
        // already been made; if connect throws, nothing is returned.
        zalreToSensorConnection.connect(context);

        // The declared return type is AbstractDevice, so every ZalreToSensorConnection is itself
        // an AbstractDevice.
        return zalreToSensorConnection;
    }

}
