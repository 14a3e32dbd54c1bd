package com.ralrevio.connector.capabilities;

import android.util.SparseArray;

public interface ActivityDownload extends Capability {

    void addListener(app.wahoo.listeners.ActivityDownloadListener listener);

    void removeListener(app.wahoo.listeners.ActivityDownloadListener listener);

    /**
     * The reason an activity was closed.
     */
    public enum ActivityCloseReason {

    	FORCED(2),
    	MODIFIED(3),
    	NATURAL(1),
    	SHUTDOWN(4),
    	UNKNOWN(0);

    	private final byte code;

    	ActivityCloseReason(int code) {
    		this.code = (byte) code;
    	}

    	/**
    	 * Must stay above the static block that fills it, because static initializers run in textual
    	 * order.
    	 */
    	private final static SparseArray<ActivityCloseReason> BY_CODE = new SparseArray<ActivityCloseReason>();

    	static {
    		for (ActivityCloseReason reason : values()) {
    			BY_CODE.put(reason.getCode(), reason);
    		}
    	}

    	/**
    	 * Returns null for any code outside 0 to 4.
    	 */
    	public static ActivityCloseReason fromCode(int code) {
    		return BY_CODE.get(code);
    	}

    	public byte getCode() {
    		return code;
    	}
    }

    /**
     * Result of a download.
     */
    public enum ActivityDownloadResult {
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

    /**
     * Whether an activity was saved or discarded.
     */
    public enum ActivitySaveState {

    	DISCARDED_LENGTH(1),
    	SAVED(0),
    	;

    	private final byte code;

    	ActivitySaveState(int code) {
    		this.code = (byte) code;
    	}

    	private final static SparseArray<ActivitySaveState> BY_CODE = new SparseArray<ActivitySaveState>();

    	static {
    		for (ActivitySaveState state : values()) {
    			BY_CODE.put(state.getCode(), state);
    		}
    	}

    	/**
    	 * There is no byte cast here, which works only while every code stays within 0 to 127; unknown
    	 * codes give null.
    	 */
    	public static ActivitySaveState fromCode(int code) {
    		return BY_CODE.get(code);
    	}

    	public byte getCode() {
    		return code;
    	}
    }
}
