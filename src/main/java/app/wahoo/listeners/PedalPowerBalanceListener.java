/*
 * Single-method callback that is handed a PedalPowerBalanceData value.
 */
package app.wahoo.listeners;

public interface PedalPowerBalanceListener {
	void onPedalPowerBalanceData(PedalPowerBalanceData data);
}
