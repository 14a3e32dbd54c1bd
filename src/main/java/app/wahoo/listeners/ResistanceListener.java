/*
 * Single callback, onResistanceData, that receives each RunStepRateData object passed to it.
 */
package app.wahoo.listeners;

public interface ResistanceListener {
	void onResistanceData(com.ralrevio.connector.capabilities.RunStepRateData data);
}
