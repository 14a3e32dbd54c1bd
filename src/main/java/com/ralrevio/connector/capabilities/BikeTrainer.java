package com.ralrevio.connector.capabilities;

public interface BikeTrainer extends Capability {

    /**
     * Trainer modes; NONE is a separate constant from STANDARD.
     */
    public enum BikeTrainerMode {
    	ERG,
    	FTP,
    	NONE,
    	RESISTANCE,
    	SIM,
    	STANDARD,
    }
}
