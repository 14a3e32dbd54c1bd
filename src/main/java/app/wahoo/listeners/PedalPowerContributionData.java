/*
 * Splits a pedal power balance sample into left and right shares. The stored balance percentage is
 * the left pedal's share, and 100 minus it is the right pedal's. Both watt values are computed
 * from the inherited instantaneous power on each call rather than stored.
 */
package app.wahoo.listeners;

import app.units.Power;
import app.units.Timestamp;

public class PedalPowerContributionData extends PedalPowerBalanceData {

	public PedalPowerContributionData(Timestamp timestamp, Power instantaneousPower, float pedalPowerBalancePercent) {
		super(timestamp, instantaneousPower, pedalPowerBalancePercent);
	}

	public float getLeftPedalPowerContributionPercent() {
		return getPedalPowerBalancePercent();
	}

	/**
	 * Example: a getInstantaneousPower() value of 250 at 40 percent gives 100 W left and 150 W right.
	 */
	public Power getLeftPedalPowerContribution() {
		// Dividing by 100.0 keeps the arithmetic in double; for example, 300 W at 55 percent gives
		// 165 W.
		return Power.fromWatts(getInstantaneousPower().getValue() * getPedalPowerBalancePercent() / 100.0);
	}

	public float getRightPedalPowerContributionPercent() {
		// A balance of 55 gives 45 here; a balance outside 0 to 100 makes one side negative.
		return 100f - getPedalPowerBalancePercent();
	}

	public Power getRightPedalPowerContribution() {
		// Left and right always sum to the instantaneous power; at 300 W and 55 percent this gives
		// 300 * 45 / 100 = 135 W.
		return Power.fromWatts(getInstantaneousPower().getValue() * (100.0 - getPedalPowerBalancePercent()) / 100.0);
	}

	@Override
	public String toString() {
		return "BikePedalPowerContribution.Data [getLeftPedalPowerContribution()=" + getLeftPedalPowerContribution() + ", getLeftPedalPowerContributionPercent()=" + getLeftPedalPowerContributionPercent()
				+ ", getRightPedalPowerContribution()=" + getRightPedalPowerContribution() + ", getRightPedalPowerContributionPercent()=" + getRightPedalPowerContributionPercent()
				+ ", getPedalPowerBalancePercent()=" + getPedalPowerBalancePercent()
				+ ", getInstantaneousPower()=" + getInstantaneousPower()
				+ ", getTime()=" + getTime() + "]";
	}

}
