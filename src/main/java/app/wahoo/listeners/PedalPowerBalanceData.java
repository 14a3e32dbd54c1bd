/*
 * Immutable power sample that adds a pedal power balance percentage to the timestamp and
 * instantaneous power inherited from BikePowerData.
 */
package app.wahoo.listeners;

import app.units.Power;
import app.units.Timestamp;

public class PedalPowerBalanceData extends com.ralrevio.connector.capabilities.BikePowerData {
	/**
	 * Stored as given, with no range check; PedalPowerContributionData reads it as the left
	 * pedal's share out of 100.
	 */
	private final float pedalPowerBalancePercent;

	public PedalPowerBalanceData(Timestamp timestamp, Power instantaneousPower, float pedalPowerBalancePercent) {
		super(timestamp, instantaneousPower);
		this.pedalPowerBalancePercent = pedalPowerBalancePercent;
	}

	public float getPedalPowerBalancePercent() {
		return pedalPowerBalancePercent;
	}

	@Override
	public String toString() {
		return "BikePedalPowerBalance.Data [pedalPowerBalancePercent=" + pedalPowerBalancePercent
				+ ", getInstantaneousPower()=" + getInstantaneousPower()
				+ ", getTime()=" + getTime() + "]";
	}

}
