/*
 * Single callback, onTrainerState, that receives each StrideLengthData object passed to it.
 */
package app.wahoo.listeners;

public interface TrainerStateListener {

	void onTrainerState(com.ralrevio.connector.capabilities.StrideLengthData data);
}
