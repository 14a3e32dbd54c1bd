/*
 * A trainer capability taking BikeTrainerListener registrations; BikeTrainerMode lists its six
 * modes, NONE among them.
 */
package com.ralrevio.connector.capabilities;

public interface BikeTrainer extends Capability {

    void addListener(app.wahoo.listeners.BikeTrainerListener listener);

    void removeListener(app.wahoo.listeners.BikeTrainerListener listener);

    public enum BikeTrainerMode {
    	ERG,
    	FTP,
    	NONE,
    	RESISTANCE,
    	SIM,
    	STANDARD,
    }
}
