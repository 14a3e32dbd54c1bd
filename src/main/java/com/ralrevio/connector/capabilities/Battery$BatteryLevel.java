package com.ralrevio.connector.capabilities;

/**
 * Battery levels.
 */
public enum Battery$BatteryLevel {

	/**
	 * Ordinals run CRITICAL, LOW, GOOD, then UNKNOWN, so comparing by ordinal ranks UNKNOWN above
	 * GOOD.
	 */
	CRITICAL,
	LOW,
	GOOD,
	UNKNOWN,
}
