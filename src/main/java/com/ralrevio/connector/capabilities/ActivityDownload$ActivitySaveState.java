package com.ralrevio.connector.capabilities;

import android.util.SparseArray;

/**
 * Whether an activity was saved or discarded.
 */
public enum ActivityDownload$ActivitySaveState {

	DISCARDED_LENGTH(1),
	SAVED(0),
	;

	private final byte code;

	ActivityDownload$ActivitySaveState(int code) {
		this.code = (byte) code;
	}

	private final static SparseArray<ActivityDownload$ActivitySaveState> BY_CODE = new SparseArray<ActivityDownload$ActivitySaveState>();

	static {
		for (ActivityDownload$ActivitySaveState state : values()) {
			BY_CODE.put(state.getCode(), state);
		}
	}

	/**
	 * There is no byte cast here, which works only while every code stays within 0 to 127; unknown
	 * codes give null.
	 */
	public static ActivityDownload$ActivitySaveState fromCode(int code) {
		return BY_CODE.get(code);
	}

	public byte getCode() {
		return code;
	}
}
