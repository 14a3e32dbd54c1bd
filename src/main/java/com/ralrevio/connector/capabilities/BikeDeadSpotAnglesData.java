/*
 * Holds a top and a bottom dead-spot angle with the base timestamp, set once in the constructor
 * and shown through toString.
 */
package com.ralrevio.connector.capabilities;

import app.units.Angle;
import app.units.Timestamp;

public class BikeDeadSpotAnglesData extends Capability.CapabilityData {

	private final Angle topDeadSpotAngle;
	private final Angle bottomDeadSpotAngle;
	
	public BikeDeadSpotAnglesData(Timestamp time, Angle topDeadSpotAngle, Angle bottomDeadSpotAngle) {
		super(time);
		this.topDeadSpotAngle = topDeadSpotAngle;
		this.bottomDeadSpotAngle = bottomDeadSpotAngle;
	}

	@Override
	public String toString() {
		// Only the two angles are printed; the timestamp is left out.
		return "Data [topDeadSpotAngle=" + topDeadSpotAngle + ", bottomDeadSpotAngle=" + bottomDeadSpotAngle + "]";
	}
}
