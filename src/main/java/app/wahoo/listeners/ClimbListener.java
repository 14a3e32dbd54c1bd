/*
 * Single callback, onClimbData, that receives each BikeEnergyData object passed to it.
 */
package app.wahoo.listeners;

public interface ClimbListener {
	void onClimbData(com.ralrevio.connector.capabilities.BikeEnergyData data);
}
