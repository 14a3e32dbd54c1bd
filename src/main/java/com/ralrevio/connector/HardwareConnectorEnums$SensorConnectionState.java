package com.ralrevio.connector;

/**
 * Lifecycle of a sensor connection; CONNECTING and DISCONNECTING are the in-between states.
 */
public enum HardwareConnectorEnums$SensorConnectionState {
	DISCONNECTED,
	CONNECTING,
	CONNECTED,
	DISCONNECTING
}
