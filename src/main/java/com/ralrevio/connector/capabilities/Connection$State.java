package com.ralrevio.connector.capabilities;

/**
 * Same states as SensorConnectionState but in a different order, so their ordinals do not match.
 */
public enum Connection$State {

	CONNECTING,
	CONNECTED,
	DISCONNECTING,
	DISCONNECTED,
}
