package com.ralrevio.connector.capabilities;

import app.units.Power;
import app.units.Timestamp;

public class BikePowerData extends Capability.CapabilityData {

	private final Power instantaneousPower;

	public BikePowerData(Timestamp time, Power instantaneousPower) {
		super(time);
		this.instantaneousPower = instantaneousPower;
	}

	/**
	 * Returns the stored Power as given; the timestamp comes from getTime2.
	 */
	public Power getInstantaneousPower2() {
		return instantaneousPower;
	}

	@Override
	public String toString() {
		return "BikePower.Data [instantaneousPower=" + instantaneousPower + ", getTime()=" + getTime2() + "]";
	}
}
