/*
 * Single callback, onDistanceData, that receives each RunSmoothnessData object passed to it.
 */
package app.wahoo.listeners;

public interface DistanceListener {
	void onDistanceData(com.ralrevio.connector.capabilities.RunSmoothnessData data);
}
