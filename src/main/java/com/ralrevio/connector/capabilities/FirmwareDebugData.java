/*
 * Holds a raw byte payload with the base timestamp, fixed at construction and printed through
 * toString.
 */
package com.ralrevio.connector.capabilities;

import java.util.Arrays;

import app.units.Timestamp;

/**
 * CapabilityData of a FirmwareDebug capability.
 */
public class FirmwareDebugData extends Capability.CapabilityData {
	private final byte[] data;
	
	public FirmwareDebugData(Timestamp time, byte[] data) {
		super(time);
		// The array is kept as the same reference, so the caller should not change it after
		// passing it in.
		this.data = data;
	}

	@Override
	public String toString() {
		return "FirmwareDebug.Data [data=" + Arrays.toString(data) + ", getTime()=" + getTime() + "]";
	}
}
