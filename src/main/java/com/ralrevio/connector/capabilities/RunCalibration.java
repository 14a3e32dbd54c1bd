package com.ralrevio.connector.capabilities;

public interface RunCalibration extends Capability {

    void addListener(app.wahoo.listeners.RunCalibrationListener listener);

    void removeListener(app.wahoo.listeners.RunCalibrationListener listener);

    /**
     * Results of a calibration Cmd.
     */
    public enum Result {
    	/**
    	 * A request is already in progress.
    	 */
    	BUSY,

    	/**
    	 * No true connection is available.
    	 */
    	CONNECTION_ERROR,

    	/** Device error. */
    	DEVICE_ERROR,

    	SUCCESS,

    	/**
    	 * Failed to process request in a reasonable amount of time.
    	 */
    	TIMEOUT,

    	/** Calibration was cancelled by the user. */
    	USER_CANCELLED;

    	/**
    	 * @return true iff result was success.
    	 */
    	public boolean success() {
    		// Only SUCCESS gives true; USER_CANCELLED and BUSY also give false.
    		return this == SUCCESS;
    	}

    }
}
