/*
 * A connection capability taking ConnectionStateListener registrations; State lists four
 * connection states, connecting through disconnected.
 */
package com.ralrevio.connector.capabilities;

public interface Connection extends Capability {

    void addListener(app.wahoo.listeners.ConnectionStateListener listener);

    void removeListener(app.wahoo.listeners.ConnectionStateListener listener);

    public enum State {

    	CONNECTING,
    	CONNECTED,
    	DISCONNECTING,
    	DISCONNECTED,
    }
}
