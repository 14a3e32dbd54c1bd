package com.ralrevio.connector.capabilities;

public interface Connection extends Capability {

    /**
     * Same states as SensorConnectionState but in a different order, so their ordinals do not match.
     */
    public enum State {

    	CONNECTING,
    	CONNECTED,
    	DISCONNECTING,
    	DISCONNECTED,
    }
}
