/*
 * Single callback, onPowerUpdate, that receives each BikeTorqueData object passed to it.
 */
package app.wahoo.listeners;

public interface PowerDataListener {
	void onPowerUpdate(com.ralrevio.connector.capabilities.BikeTorqueData data);
}
