/*
 * Single-method callback that is handed a PedalPowerContributionData value.
 */
package app.wahoo.listeners;

public interface PedalPowerContributionListener {
	void onPedalPowerContributionData(PedalPowerContributionData data);
}
