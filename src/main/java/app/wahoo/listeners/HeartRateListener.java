/*
 * Single callback, onHeartRateData, that receives each RunMotionData object passed to it.
 */
package app.wahoo.listeners;

public interface HeartRateListener {

	void onHeartRateData(com.ralrevio.connector.capabilities.RunMotionData data);
}
