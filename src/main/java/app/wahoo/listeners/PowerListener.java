/*
 * Single callback, onPowerData, that receives each RunDistanceData object passed to it.
 */
package app.wahoo.listeners;

public interface PowerListener {
	void onPowerData(com.ralrevio.connector.capabilities.RunDistanceData data);
}
