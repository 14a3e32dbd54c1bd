/*
 * Holds one running-motion sample: device time, a motion count, a step rate, three motion power
 * components and average ground contact time and vertical oscillation, with the base timestamp,
 * all fixed at construction.
 */
package com.ralrevio.connector.capabilities;

import app.units.Distance;
import app.units.Duration;
import app.units.RatePerSecond;
import app.units.Timestamp;

public class RunMotionData extends Capability.CapabilityData {

	/**
	 * Kept apart from the base timestamp given to super, so each sample carries two times.
	 */
	private final Timestamp deviceTime;
	
	private final long motionCount;
	
	private final RatePerSecond stepRate;
	
	/**
	 * One value per axis X, Y and Z, each read through its own getter.
	 */
	private final double motionPowerX;
	private final double motionPowerY;
	private final double motionPowerZ;
	
	/**
	 * Only deviceTime and the three power values have getters; the count, step rate and averages
	 * are shown only through toString.
	 */
	private final Duration avgGroundContactTime;
	private final Distance avgVerticalOscillation;

	/**
	 * The first Timestamp goes to the base class and the second becomes deviceTime; the three
	 * doubles go to X, Y and Z in that order, so a swap compiles without error.
	 */
	public RunMotionData(Timestamp time, Timestamp deviceTime, long motionCount, RatePerSecond stepRate, 
			double motionPowerX, double motionPowerY, double motionPowerZ,
			Duration avgGroundContactTime, Distance avgVerticalOscillation) {
		super(time);
		this.deviceTime = deviceTime;
		this.motionCount = motionCount;
		this.stepRate = stepRate;
		this.motionPowerX = motionPowerX;
		this.motionPowerY = motionPowerY;
		this.motionPowerZ = motionPowerZ;
		this.avgGroundContactTime = avgGroundContactTime;
		this.avgVerticalOscillation = avgVerticalOscillation;
	}
	
	public Timestamp getDeviceTime() {
		return deviceTime;
	}

	public double getMotionPowerX() {
		return motionPowerX;
	}
	
	public double getMotionPowerY() {
		return motionPowerY;
	}
	
	public double getMotionPowerZ() {
		return motionPowerZ;
	}

	@Override
	public String toString() {
		// Labels use an m prefix and sorted names rather than constructor order, and the base
		// timestamp is not printed.
		return "Data [mAvgGroundContactTime=" + avgGroundContactTime + ", mAvgVerticalOscillation=" + avgVerticalOscillation + ", mDeviceTime=" + deviceTime
				+ ", mMotionCount=" + motionCount + ", mMotionPowerX=" + motionPowerX + ", mMotionPowerY=" + motionPowerY + ", mMotionPowerZ=" + motionPowerZ
				+ ", mStepRate=" + stepRate + "]";
	}

}
