/*
 * Fixed set of activity kinds, each tied to a one-byte code, with a static lookup table that turns
 * a received code back into its constant.
 */
package com.ralrevio.connector.capabilities;

import android.util.SparseArray;

public enum ActivityType {

	NONE(0),
	RUNNING(1),
	INDOOR_CYCLING(2),
	CYCLING(3),
	SWIMMING(4),
	X_COUNTING(5),
	INVALID(255);

	private final byte code;

	ActivityType(int code) {
		// The int is narrowed to a byte, so 255 is stored as -1 and INVALID.getCode() returns -1.
		this.code = (byte) code;
	}

	/**
	 * Keyed by each constant's byte code widened to int, so INVALID sits under key -1.
	 */
	private final static SparseArray<ActivityType> BY_CODE = new SparseArray<ActivityType>();

	static {
		for (ActivityType type : values()) {
			BY_CODE.put(type.getCode(), type);
		}
	}

	/**
	 * @return type or throw AssertionError.
	 */
	public static ActivityType fromCodeOrThrow(int code) {
		ActivityType result = fromCode(code);
		if (result == null)
			throw new AssertionError("Invalid ActivityType code " + code);
		return result;
	}

	/**
	 * @return type or null.
	 */
	static public ActivityType fromCode(int code) {
		// Narrowing the argument to a byte first makes both 255 and -1 find INVALID, while 256
		// wraps to 0 and finds NONE.
		return BY_CODE.get((byte) code);
	}

	public byte getCode() {
		return code;
	}
}
