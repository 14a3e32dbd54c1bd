/*
 * Defines a capability that sends temperature and pressure readings, with their timestamp, to
 * registered listeners as immutable EnvironmentData values.
 */
package com.ralrevio.connector.capabilities;

import app.units.Pressure;
import app.units.Temperature;
import app.units.Timestamp;

public interface EnvironmentCapability extends Capability {

	public class EnvironmentData extends CapabilityData {
		// Immutable
		private final Temperature temperature;
		/**
		 * Set once with the temperature; the toString output shows it along with the time.
		 */
		private final Pressure pressure;

		public EnvironmentData(Timestamp time, Temperature temperature, Pressure pressure) {
			super(time);
			this.temperature = temperature;
			this.pressure = pressure;

		}

		public Temperature getTemperature() {
			return temperature;
		}

		@Override
		public String toString() {
			return "EnvironmentData [temperature=" + temperature + ", pressure=" + pressure + ", getTime()=" + getTime() + "]";
		}

	}

	/**
	 * Registered listeners get each reading through onEnvironmentData.
	 */
	void addListener(EnvironmentListener listener);

	public interface EnvironmentListener {
		public void onEnvironmentData(EnvironmentData data);
	}

}
