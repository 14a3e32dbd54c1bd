/*
 * Defines a capability that sends elevation readings to registered listeners as immutable
 * ElevationData values.
 */
package com.ralrevio.connector.capabilities;

import app.units.Distance;
import app.units.Timestamp;

public interface ElevationCapability extends Capability {

	/**
	 * Pairs the elevation with the base timestamp; both are set once and read through getElevation
	 * and getTime.
	 */
	public class ElevationData extends CapabilityData {
		// Immutable
		private final Distance elevation; // Elevation

		public ElevationData(Timestamp time, Distance elevation) {
			super(time);
			this.elevation = elevation;

		}

		public Distance getElevation() {
			return elevation;
		}

		@Override
		public String toString() {
			return "ElevationData [elevation=" + elevation + ", getTime()=" + getTime() + "]";
		}

	}

	void addListener(ElevationListener listener);

	/**
	 * Gets one ElevationData for each reading.
	 */
	public interface ElevationListener {
		public void onElevationData(ElevationData data);
	}

}
