/*
 * Single callback, onWheelData, that receives each CrankRevsData object passed to it.
 */
package app.wahoo.listeners;

public interface WheelListener {
	void onWheelData(com.ralrevio.connector.capabilities.CrankRevsData data);
}
