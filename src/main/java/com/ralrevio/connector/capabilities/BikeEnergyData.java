/*
 * Holds an accumulated energy value with the base timestamp, fixed at construction and shown only
 * through toString.
 */
package com.ralrevio.connector.capabilities;

import app.units.Energy;
import app.units.Timestamp;

public class BikeEnergyData extends Capability.CapabilityData {

	private final Energy accumulatedEnergy;

	public BikeEnergyData(Timestamp time, Energy accumulatedEnergy) {
		super(time);
		this.accumulatedEnergy = accumulatedEnergy;
	}

	@Override
	public String toString() {
		return "Data [accumulatedEnergy=" + accumulatedEnergy + "]";
	}

}
