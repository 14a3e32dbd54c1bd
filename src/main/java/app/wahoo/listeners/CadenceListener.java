/*
 * Single callback, onCadenceData, that receives each BatteryData object passed to it.
 */
package app.wahoo.listeners;

public interface CadenceListener {
	void onCadenceData(com.ralrevio.connector.capabilities.BatteryData data);
}
