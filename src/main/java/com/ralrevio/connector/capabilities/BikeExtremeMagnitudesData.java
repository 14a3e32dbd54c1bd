/*
 * Holds the maximum and minimum magnitudes of angle, force and torque with the base timestamp, all
 * fixed at construction and shown through toString.
 */
package com.ralrevio.connector.capabilities;

import app.units.Angle;
import app.units.Force;
import app.units.Timestamp;
import app.units.Torque;

public class BikeExtremeMagnitudesData extends Capability.CapabilityData {

	/**
	 * Each quantity is kept as a max/min pair of the same unit type.
	 */
	private final Angle extremeAngleMagnitudeMax;
	private final Angle extremeAngleMagnitudeMin;
	private final Force extremeForceMagnitudeMax;
	private final Force extremeForceMagnitudeMin;
	private final Torque extremeTorqueMagnitudeMax;
	private final Torque extremeTorqueMagnitudeMin;

	/**
	 * Arguments come in max-then-min pairs of the same type, so a swapped max and min still
	 * compiles and is stored in the wrong field without any error.
	 */
	public BikeExtremeMagnitudesData(Timestamp time, Angle extremeAngleMagnitudeMax, Angle extremeAngleMagnitudeMin, Force extremeForceMagnitudeMax,
			Force extremeForceMagnitudeMin, Torque extremeTorqueMagnitudeMax, Torque extremeTorqueMagnitudeMin) {
		super(time);
		this.extremeAngleMagnitudeMax = extremeAngleMagnitudeMax;
		this.extremeAngleMagnitudeMin = extremeAngleMagnitudeMin;
		this.extremeForceMagnitudeMax = extremeForceMagnitudeMax;
		this.extremeForceMagnitudeMin = extremeForceMagnitudeMin;
		this.extremeTorqueMagnitudeMax = extremeTorqueMagnitudeMax;
		this.extremeTorqueMagnitudeMin = extremeTorqueMagnitudeMin;
	}

	@Override
	public String toString() {
		// The six magnitudes are printed in constructor order; the timestamp is not included.
		return "Data [extremeAngleMagnitudeMax=" + extremeAngleMagnitudeMax + ", extremeAngleMagnitudeMin=" + extremeAngleMagnitudeMin
				+ ", extremeForceMagnitudeMax=" + extremeForceMagnitudeMax + ", extremeForceMagnitudeMin=" + extremeForceMagnitudeMin
				+ ", extremeTorqueMagnitudeMax=" + extremeTorqueMagnitudeMax + ", extremeTorqueMagnitudeMin=" + extremeTorqueMagnitudeMin
				+ "]";
	}

}
