package com.ralrevio.connector;

public final class HardwareConnectorTypes {

    /**
     * Enumeration of Network Types.
     */
    public enum NetworkType {

    	/**
    	 * Bluetooth Low energy.
    	 */
    	BTLE("BTLE"),

    	/**
    	 * ANT+
    	 */
    	ANT("ANT"),

    	/** Simulation */
    	SIM("SIM");

    	/**
    	 * Each id equals the constant's name, so getId() and name() agree for all three types.
    	 */
    	private final String id;

    	private NetworkType(String id) {
    		this.id = id;
    	}

    	/**
    	 * @return the id of this NetworkType.
    	 */
    	public String getId() {
    		return id;
    	}
    }

    /**
     * Type of sensors that WF Hardware Connector supports.
     */
    public enum SensorType {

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
}
