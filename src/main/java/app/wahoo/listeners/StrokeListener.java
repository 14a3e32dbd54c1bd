/*
 * Single callback, onStrokeData, that receives each RunStepsData object passed to it.
 */
package app.wahoo.listeners;

public interface StrokeListener {
	void onStrokeData(com.ralrevio.connector.capabilities.RunStepsData data);
}
