package com.ralrevio.connector.capabilities;

/**
 * Trainer modes; NONE is a separate constant from STANDARD.
 */
public enum BikeTrainer$BikeTrainerMode {
	ERG,
	FTP,
	NONE,
	RESISTANCE,
	SIM,
	STANDARD,
}
