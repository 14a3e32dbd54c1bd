/*
 * Holds an accumulated distance and the period it covers with the base timestamp, fixed at
 * construction and shown only through toString.
 */
package com.ralrevio.connector.capabilities;

import app.units.Distance;
import app.units.Duration;
import app.units.Timestamp;

public class RunDistanceData extends Capability.CapabilityData {

	/**
	 * Paired with accumulationPeriod, so the distance applies to that period.
	 */
	private final Distance accumulatedDistance;
	private final Duration accumulationPeriod;

	public RunDistanceData(Timestamp time, Distance accumulatedDistance, Duration accumulationPeriod) {
		super(time);
		this.accumulatedDistance = accumulatedDistance;
		this.accumulationPeriod = accumulationPeriod;
	}

	@Override
	public String toString() {
		return "RunDistance.Data [accumulatedDistance=" + accumulatedDistance + ", accumulationPeriod=" + accumulationPeriod + ", getTime()="
				+ getTime() + "]";
	}

}
