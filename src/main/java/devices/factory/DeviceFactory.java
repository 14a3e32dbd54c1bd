/*
 * Turns any connection parameters into a device, choosing the implementation by network type. BTLE
 * and simulator devices are built directly, while ANT parameters go through AntDeviceFactory,
 * which picks further by connection and sensor type. Any other network type ends in an
 * AssertionError.
 */
package devices.factory;

import android.content.Context;

import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.connections.params.BtleConnectionParams;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.SimConnectionParams;
import com.ralrevio.connector.conn.devices.btle.BtleDevice;
import simulator.SimDevice;

public abstract class DeviceFactory {

    public static AbstractDevice create(Context context, ConnectionParams connectionParams,
                                        AbstractDevice.DeviceListener listener) {

        AbstractDevice device;
        // Compared by identity against the HardwareConnectorTypes.NetworkType constants, so any
        // other enum value falls to the else branch.
        Enum networkType = connectionParams.getNetworkType();

        if (networkType == HardwareConnectorTypes.NetworkType.BTLE) {
            // Each cast assumes the parameters' subtype matches its network type; a mismatch
            // throws ClassCastException.
            device = new BtleDevice(context, (BtleConnectionParams) connectionParams, listener);
        } else if (networkType == HardwareConnectorTypes.NetworkType.ANT) {
            device = AntDeviceFactory.create(context, (ANTConnectionParams) connectionParams,
                    listener);
        } else if (networkType == HardwareConnectorTypes.NetworkType.SIM) {
            device = new SimDevice(context, (SimConnectionParams) connectionParams, listener);
        } else {
            // A null network type fails every comparison and reaches this branch, where the
            // toString call throws NullPointerException instead of the AssertionError.
            throw new AssertionError("Unexpected NetworkType " + networkType.toString());
        }

        return device;
    }

}
