package com.ralrevio.connector.capabilities;

public interface BikeTorque extends Capability {

    /**
     * Source stored in BikeTorqueData next to the accumulated torque.
     */
    public enum TorqueSource {
    	CRANK,
    	UNKNOWN,
    	WHEEL
    }
}
