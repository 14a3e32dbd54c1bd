/*
 * Single callback, onSensorData, that receives each FirmwareDebugData object passed to it.
 */
package app.wahoo.listeners;

public interface SensorDataListener {
	void onSensorData(com.ralrevio.connector.capabilities.FirmwareDebugData data);
}
