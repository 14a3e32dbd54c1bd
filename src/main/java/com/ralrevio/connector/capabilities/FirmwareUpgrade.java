package com.ralrevio.connector.capabilities;

public interface FirmwareUpgrade extends Capability {

    void addListener(app.wahoo.listeners.FirmwareUpgradeListener listener);

    void removeListener(app.wahoo.listeners.FirmwareUpgradeListener listener);

    /**
     * Results of firmware upgrade attempt.
     */
    public enum FirmwareUpgradeResult {
    	/**
    	 * A request is already in progress.
    	 */
    	BUSY,

    	DEVICE_CONNECTION_ERROR,

    	/**
    	 * A CRC Error.
    	 */
    	DEVICE_CRC_ERROR,

    	DEVICE_ERROR,

    	/** Could not reconnect device in dfu mode */
    	DEVICE_NO_DFU_MODE,

    	/** We timed out while waiting for the device to response. */
    	DEVICE_TIMEOUT,

    	DOWNLOAD_CONNECTION_ERROR,

    	/**
    	 * Server responded with an error.
    	 */
    	DOWNLOAD_SERVER_ERROR,

    	/**
    	 * Upgrade encrypted file not supported
    	 */
    	ENCRYPTED_NOT_SUPPORTED,

    	FIRMWARE_MISSING_ERROR,

    	/**
    	 * Firmware parsing failed.
    	 */
    	FIRMWARE_PARSE_ERROR,

    	FIRMWARE_UPGRADE_NOT_SUPPORTED,

    	INVALID_TARGET_LOCATION_AB,

    	NOT_READY,

    	SUCCESS,

    	UNRECOGNIZED_DEVICE,

    	/**
    	 * An upgrade request is already in progress.
    	 */
    	UPGRADE_ALREADY_IN_PROGRESS,

    	/**
    	 * Upgrade Request cancelled by user.
    	 */
    	USER_CANCELLED,

    	;

    	/**
    	 * @return true iff result was success.
    	 */
    	public boolean success() {
    		// Only SUCCESS gives true; BUSY, UPGRADE_ALREADY_IN_PROGRESS and USER_CANCELLED all give
    		// false.
    		return this == SUCCESS;
    	}
    }
}
