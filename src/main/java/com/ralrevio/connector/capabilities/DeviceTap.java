/*
 * A tap capability taking PedalListener registrations; TapType tells a single tap from a double
 * tap.
 */
package com.ralrevio.connector.capabilities;

public interface DeviceTap extends Capability {

    void addListener(app.wahoo.listeners.PedalListener listener);

    void removeListener(app.wahoo.listeners.PedalListener listener);

    /**
     * Type of a device tap.
     */
    public enum TapType {

    	SINGLE,
    	DOUBLE

    }
}
