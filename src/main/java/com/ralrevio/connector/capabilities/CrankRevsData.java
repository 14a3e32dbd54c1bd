/*
 * Holds one crank reading: a device-side time, a revolution count, a cadence and a running total
 * with its period, all fixed at construction.
 */
package com.ralrevio.connector.capabilities;

import app.units.Cadence;
import app.units.Duration;
import app.units.Timestamp;

public class CrankRevsData extends Capability.CapabilityData {

	

	/**
	 * Kept apart from the base timestamp passed to super, so a reading carries two times.
	 */
	private final Timestamp deviceTime;
	private final int crankRevs;
	private final Cadence crankSpeed;
	/**
	 * A long, so the total can grow past the int range of crankRevs.
	 */
	private final long accumulatedCrankRevs; // (Running Total)
	private final Duration accumulatedCrankRevsPeriod;

	/**
	 * The first argument goes to the base class as getTime(), the second becomes deviceTime; the
	 * two Timestamp arguments are easy to swap.
	 */
	public CrankRevsData(Timestamp time, Timestamp deviceTime, int crankRevs, Cadence crankSpeed, long accumulatedCrankRevs,
			Duration accumulatedCrankRevsPeriod) {
		super(time);
		this.deviceTime = deviceTime;
		this.crankRevs = crankRevs;
		this.crankSpeed = crankSpeed;

		this.accumulatedCrankRevs = accumulatedCrankRevs;
		this.accumulatedCrankRevsPeriod = accumulatedCrankRevsPeriod;
	}

	public Cadence getCrankSpeed() {
		return crankSpeed;
	}

	@Override
	public String toString() {
		// Labels carry an m prefix that differs from the field names, and the fields print in a
		// different order from the constructor.
		return "Data [mAccumCrankRevs=" + accumulatedCrankRevs + ", mAccumCrankRevsPeriod=" + accumulatedCrankRevsPeriod + ", mCrankRevs="
				+ crankRevs + ", mCrankSpeed=" + crankSpeed + ", mDeviceTime=" + deviceTime + ", getTime()=" + getTime() + "]";
	}
}
