/*
 * Holds the kind of tap and a running total of taps with the base timestamp, fixed at
 * construction.
 */
package com.ralrevio.connector.capabilities;

import app.units.Timestamp;

/**
 * CapabilityData of a DeviceTap capability.
 */
public class DeviceTapData extends Capability.CapabilityData {
	private final DeviceTap.TapType tapType;
	/**
	 * A long running total rather than a count for this single event.
	 */
	private final long accumulatedTaps; // (Running Total)

	public DeviceTapData(Timestamp time, DeviceTap.TapType tapType, long accumulatedTaps) {
		super(time);
		this.tapType = tapType;
		this.accumulatedTaps = accumulatedTaps;
	}

	@Override
	public String toString() {
		return "DeviceTap.Data [tapType=" + tapType + ", accumulatedTaps=" + accumulatedTaps + "]";
	}
}
