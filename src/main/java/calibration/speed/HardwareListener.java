package calibration.speed;

import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;

import sensor.SensorConnection;

/**
 * Host-side callbacks of the HardwareConnector: hardware state per network and the life of the
 * sensor connections it made.
 */
public interface HardwareListener {

    void onHardwareStateChanged(HardwareConnectorTypes.NetworkType networkType,
                                HardwareConnectorEnums.HardwareConnectorState hardwareConnectorState);

    void onDeviceConnected(SensorConnection sensorConnection);

    void onDeviceDisconnected(SensorConnection sensorConnection);

    void onFirmwareUpdateRequired(SensorConnection sensorConnection, String deviceVersion, String newVersion);

    /** Called when the connector restarts its sensor scan. */
    default void onScanRestart() {}
}
