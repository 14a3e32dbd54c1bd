/*
 * Holds an accumulated torque, the period it covers and its source, with the base timestamp, all
 * fixed at construction.
 */
package com.ralrevio.connector.capabilities;

import app.units.Duration;
import app.units.Timestamp;
import app.units.Torque;

public class BikeTorqueData extends Capability.CapabilityData {

	private final Torque accumulatedTorque;
	private final BikeTorque.TorqueSource accumulatedTorqueSource;
	
	private final Duration accumulatedTorquePeriod;
	
	/**
	 * The period argument comes before the source, unlike the field order, so callers must match
	 * this signature and not the field list.
	 */
	public BikeTorqueData(Timestamp time, Torque accumulatedTorque, Duration accumulatedTorquePeriod, BikeTorque.TorqueSource accumulatedTorqueSource) {
		super(time);
		this.accumulatedTorque = accumulatedTorque;
		this.accumulatedTorqueSource = accumulatedTorqueSource;
		this.accumulatedTorquePeriod = accumulatedTorquePeriod;
	}
			
	@Override
	public String toString() {
		// Only the torque and its source are printed; the period and the timestamp are left out.
		return "Data [accumulatedTorque=" + accumulatedTorque + ", accumulatedTorqueSource=" + accumulatedTorqueSource + "]";
	}

}
