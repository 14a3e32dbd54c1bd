package com.ralrevio.connector.capabilities;

import java.text.DecimalFormat;

import app.units.Timestamp;

/**
 * Base interface for a few of Connector many capabilities.
 * 
 */
public interface Capability {

	/**
	 * Enumerates the Connector Capabilities.
	 */
	public enum CapabilityType {
		CrankRevs, Heartrate, WheelRevs, FirmwareUpgrade, Battery, Rflkt, FirmwareDebug, BikeTrainer, CyclePowerMeterControl,
		BikeTorque, BikePower, BikeDeadSpotAngles, BikeEnergy, BikeExtremeMagnitudes,
		BikePedalPowerBalance, BikePedalPowerContribution,
		DeviceInfo, ConfirmConnection,
		RunStepRate, RunSpeed, RunDistance, RunStride, RunSteps, RunMotion,
		ActivityDownload, RunSmoothness, DeviceTap, ActivityControl,
		ActivityCalibration, Connection, RunCalibration, FirmwareVersion, Environment,
		Elevation
	}

	/**
	 * Base class for Capability Data.
	 */
	public abstract class CapabilityData {

		/**
		 * Shared by every subclass, though DecimalFormat is not thread-safe; "#.00" prints 0.5 as
		 * ".50" and 3.14159 as "3.14".
		 */
		protected final static DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#.00");

		private final Timestamp time;

		/**
		 * The timestamp is stored as given and read back through getTime.
		 */
		public CapabilityData(Timestamp time) {
			this.time = time;
		}

		public Timestamp getTime() {
			return time;
		}
	}

}
