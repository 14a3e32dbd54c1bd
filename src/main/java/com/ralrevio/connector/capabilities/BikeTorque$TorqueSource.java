package com.ralrevio.connector.capabilities;

/**
 * Source stored in BikeTorqueData next to the accumulated torque.
 */
public enum BikeTorque$TorqueSource {
	CRANK,
	UNKNOWN,
	WHEEL
}
