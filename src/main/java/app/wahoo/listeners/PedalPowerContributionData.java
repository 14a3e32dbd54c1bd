package app.wahoo.listeners;

import app.units.Power;
import app.units.Timestamp;

/**
 * Treats the balance percent as the left share; the right gets the remainder, so the two always
 * sum to 100.
 */
public class PedalPowerContributionData extends PedalPowerBalanceData {

	public PedalPowerContributionData(Timestamp timestamp, Power instantaneousPower, float pedalPowerBalancePercent) {
		super(timestamp, instantaneousPower, pedalPowerBalancePercent);
	}

	public float getLeftPedalPowerContributionPercent2() {
		return getPedalPowerBalancePercent2();
	}

	/**
	 * Example: a getInstantaneousPower2() value of 250 at 40 percent gives 100 W left and 150 W right.
	 */
	public Power getLeftPedalPowerContribution2() {
		return Power.fromWatts(getInstantaneousPower2().getValue() * getPedalPowerBalancePercent2() / 100.0);
	}

	public float getRightPedalPowerContributionPercent2() {
		return 100f - getPedalPowerBalancePercent2();
	}

	public Power getRightPedalPowerContribution2() {
		return Power.fromWatts(getInstantaneousPower2().getValue() * (100.0 - getPedalPowerBalancePercent2()) / 100.0);
	}

	@Override
	public String toString() {
		return "BikePedalPowerContribution.Data [getLeftPedalPowerContribution()=" + getLeftPedalPowerContribution2() + ", getLeftPedalPowerContributionPercent()=" + getLeftPedalPowerContributionPercent2()
				+ ", getRightPedalPowerContribution()=" + getRightPedalPowerContribution2() + ", getRightPedalPowerContributionPercent()=" + getRightPedalPowerContributionPercent2()
				+ ", getPedalPowerBalancePercent()=" + getPedalPowerBalancePercent2()
				+ ", getInstantaneousPower()=" + getInstantaneousPower2()
				+ ", getTime()=" + getTime2() + "]";
	}

}
