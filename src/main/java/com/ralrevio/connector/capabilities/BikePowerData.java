/*
 * Holds one instantaneous power reading with the base timestamp, fixed at construction and read
 * through getInstantaneousPower and getTime.
 */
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
	 * Returns the stored Power as given; the timestamp comes from getTime.
	 */
	public Power getInstantaneousPower() {
		return instantaneousPower;
	}

	@Override
	public String toString() {
		// Unlike several sibling data classes, this output includes the timestamp through
		// getTime().
		return "BikePower.Data [instantaneousPower=" + instantaneousPower + ", getTime()=" + getTime() + "]";
	}
}
