package com.ralrevio.connector;

/**
 * Enumeration of Network Types.
 */
public enum HardwareConnectorTypes$NetworkType {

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

	private HardwareConnectorTypes$NetworkType(String id) {
		this.id = id;
	}

	/**
	 * @return the id of this NetworkType.
	 */
	public String getId() {
		return id;
	}
}
