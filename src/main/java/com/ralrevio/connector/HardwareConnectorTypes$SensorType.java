package com.ralrevio.connector;

/**
 * Type of sensors that WF Hardware Connector supports.
 */
public enum HardwareConnectorTypes$SensorType {

	/**
	 * Sensor kinds supported; BIKE_SPEED_CADENCE is its own constant, apart from BIKE_SPEED and
	 * BIKE_CADENCE.
	 */
	BIKE_POWER,
	BIKE_SPEED,
	BIKE_CADENCE,
	BIKE_SPEED_CADENCE,
	FOOTPOD,
	HEARTRATE,
	DISPLAY,

}
