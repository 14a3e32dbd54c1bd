/*
 * Single callback, onSpeedData, that receives each BikeDeadSpotAnglesData object passed to it.
 */
package app.wahoo.listeners;

public interface SpeedListener {
	void onSpeedData(com.ralrevio.connector.capabilities.BikeDeadSpotAnglesData data);
}
