/*
 * Holds a battery level together with the timestamp kept by the base CapabilityData; both are
 * fixed at construction and the level is shown only through toString.
 */
package com.ralrevio.connector.capabilities;

import app.units.Timestamp;

/**
 * Pairs a Battery.BatteryLevel with the capability timestamp.
 */
public class BatteryData extends Capability.CapabilityData {

	private final Battery.BatteryLevel batteryLevel;

	public BatteryData(Timestamp time, Battery.BatteryLevel batteryLevel) {
		super(time);
		this.batteryLevel = batteryLevel;
	}

	@Override
	public String toString() {
		return "Data [batteryLevel=" + batteryLevel + "]";
	}
}
