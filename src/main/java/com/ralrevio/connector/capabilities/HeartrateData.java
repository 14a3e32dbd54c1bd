/*
 * Holds one heart-rate reading: the current and average rate, a beat total and the period it
 * covers, with the base timestamp, all fixed at construction.
 */
package com.ralrevio.connector.capabilities;

import app.units.Duration;
import app.units.RatePerSecond;
import app.units.Timestamp;

/**
 * CapabilityData of a Heartrate device.
 */
public class HeartrateData extends Capability.CapabilityData {

	private final RatePerSecond heartrate;
	private final RatePerSecond avgHeartrate;
	/**
	 * A double, so the beat total can hold a fractional count.
	 */
	private final double accumulatedBeats;
	private final Duration accumulationPeriod;

	/**
	 * The two RatePerSecond arguments come first as current then average; swapping them compiles
	 * but stores them in the wrong fields.
	 */
	public HeartrateData(Timestamp time, RatePerSecond heartrate, RatePerSecond avgHeartrate, double accumulatedBeats, Duration accumulationPeriod) {
		super(time);

		this.heartrate = heartrate;
		this.avgHeartrate = avgHeartrate;

		this.accumulatedBeats = accumulatedBeats;
		this.accumulationPeriod = accumulationPeriod;
	}

	public RatePerSecond getHeartrate() {
		return heartrate;
	}

	@Override
	public String toString() {
		// All four values and the timestamp are printed.
		return "Heartrate.Data [heartrate=" + heartrate + ", avgHeartrate=" + avgHeartrate + ", accumulatedBeats=" + accumulatedBeats
				+ ", accumulationPeriod=" + accumulationPeriod + ", getTime()=" + getTime() + "]";
	}
}
