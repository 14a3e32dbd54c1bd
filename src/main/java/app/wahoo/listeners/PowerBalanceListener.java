/*
 * Callbacks for power balance results and for separate left and right balance percentages.
 */
package app.wahoo.listeners;

public interface PowerBalanceListener {
	void onPowerBalanceData(boolean success, ManualZeroResult result);
	void onLeftPowerBalance(boolean success, double percent);
	void onRightPowerBalance(boolean success, double percent);

}
