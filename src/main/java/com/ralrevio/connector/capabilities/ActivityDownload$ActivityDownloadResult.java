package com.ralrevio.connector.capabilities;

/**
 * Result of a download.
 */
public enum ActivityDownload$ActivityDownloadResult {
	/**
	 * An activity download is already in progress.
	 */
	ACTIVITY_DOWNLOAD_IN_PROGRESS,

	/**
	 * A request is already in progress.
	 */
	BUSY,

	/**
	 * No true connection is available.
	 */
	CONNECTION_ERROR,

	/** Decoding error. */
	DECODING_ERROR,

	/** Device error. */
	DEVICE_ERROR,

	OUT_OF_SEQUENCE_ERROR,

	SUCCESS,

	/**
	 * A summary download is in progress.
	 */
	SUMMARY_DOWNLOAD_IN_PROGRESS,

	/**
	 * Failed to process request in a reasonable amount of time.
	 */
	TIMEOUT,

	UNEXPECTED_ACTIVITY,

	/**
	 * The activity format was not recognized.
	 */
	UNRECOGNIZED_FORMAT,

	/** User cancelled activity download. */
	USER_CANCELLED;

	/**
	 * @return true iff result was success.
	 */
	public boolean success() {
		// Only SUCCESS gives true; BUSY and both IN_PROGRESS results also give false.
		return this == SUCCESS;
	}

}
