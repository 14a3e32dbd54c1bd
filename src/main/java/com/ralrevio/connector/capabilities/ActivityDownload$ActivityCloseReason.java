package com.ralrevio.connector.capabilities;

import android.util.SparseArray;

/**
 * The reason an activity was closed.
 */
public enum ActivityDownload$ActivityCloseReason {

	FORCED(2),
	MODIFIED(3),
	NATURAL(1),
	SHUTDOWN(4),
	UNKNOWN(0);

	private final byte code;

	ActivityDownload$ActivityCloseReason(int code) {
		this.code = (byte) code;
	}

	/**
	 * Must stay above the static block that fills it, because static initializers run in textual
	 * order.
	 */
	private final static SparseArray<ActivityDownload$ActivityCloseReason> BY_CODE = new SparseArray<ActivityDownload$ActivityCloseReason>();

	static {
		for (ActivityDownload$ActivityCloseReason reason : values()) {
			BY_CODE.put(reason.getCode(), reason);
		}
	}

	/**
	 * Returns null for any code outside 0 to 4.
	 */
	public static ActivityDownload$ActivityCloseReason fromCode(int code) {
		return BY_CODE.get(code);
	}

	public byte getCode() {
		return code;
	}
}
