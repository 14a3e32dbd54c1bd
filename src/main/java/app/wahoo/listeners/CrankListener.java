/*
 * Single callback, onCrankData, that receives each WheelData object passed to it.
 */
package app.wahoo.listeners;

public interface CrankListener {
	void onCrankData(com.ralrevio.connector.capabilities.WheelData data);
}
