/*
 * Single callback, onGearData, that receives each BikeExtremeMagnitudesData object passed to it.
 */
package app.wahoo.listeners;

public interface GearListener {
	void onGearData(com.ralrevio.connector.capabilities.BikeExtremeMagnitudesData data);
}
