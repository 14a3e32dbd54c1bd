/*
 * A torque capability taking PowerDataListener registrations; TorqueSource names the source as
 * crank, wheel or unknown.
 */
package com.ralrevio.connector.capabilities;

public interface BikeTorque extends Capability {

    void addListener(app.wahoo.listeners.PowerDataListener listener);

    void removeListener(app.wahoo.listeners.PowerDataListener listener);

    public enum TorqueSource {
    	CRANK,
    	UNKNOWN,
    	WHEEL
    }
}
