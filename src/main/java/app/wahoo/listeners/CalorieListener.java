/*
 * Single callback, onCalorieData, that receives each BikePowerData object passed to it.
 */
package app.wahoo.listeners;

public interface CalorieListener {

	void onCalorieData(com.ralrevio.connector.capabilities.BikePowerData data);
}
