package com.ralrevio.connector.capabilities;

/**
 * Type of a device tap.
 */
public enum DeviceTap$TapType {
	
	/**
	 * Tap kind stored in DeviceTapData with the running tap total.
	 */
	SINGLE,
	DOUBLE

}
