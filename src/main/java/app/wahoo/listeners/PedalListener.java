/*
 * Single callback, onPedalData, that receives each DeviceTapData object passed to it.
 */
package app.wahoo.listeners;

public interface PedalListener {

	void onPedalData(com.ralrevio.connector.capabilities.DeviceTapData data);
}
