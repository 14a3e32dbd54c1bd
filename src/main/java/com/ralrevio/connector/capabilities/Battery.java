/*
 * A battery capability taking CadenceListener registrations; BatteryLevel names four levels, from
 * CRITICAL to GOOD, plus UNKNOWN.
 */
package com.ralrevio.connector.capabilities;

public interface Battery extends Capability {

    void addListener(app.wahoo.listeners.CadenceListener listener);

    void removeListener(app.wahoo.listeners.CadenceListener listener);

    /**
     * Battery levels.
     */
    public enum BatteryLevel {

    	CRITICAL,
    	LOW,
    	GOOD,
    	UNKNOWN,
    }
}
