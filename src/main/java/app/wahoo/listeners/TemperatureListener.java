/*
 * Single callback, onTemperatureData, that receives each SpeedDistanceData object passed to it.
 */
package app.wahoo.listeners;

public interface TemperatureListener {
	void onTemperatureData(com.ralrevio.connector.capabilities.SpeedDistanceData data);
}
