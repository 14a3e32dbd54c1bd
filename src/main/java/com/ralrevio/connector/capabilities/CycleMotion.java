/*
 * A cycle-motion capability: CycleMotionType tells indoor from outdoor, and RiderPosition maps
 * one-byte codes to positions through a lookup table built once.
 */
package com.ralrevio.connector.capabilities;

import android.util.SparseArray;

public interface CycleMotion extends Capability {

    public enum CycleMotionType {
    	INDOOR,

    	OUTDOOR
    }

    /**
     * Rider position.
     */
    public enum RiderPosition {

    	NOT_AVAILABLE(0),

    	UNKNOWN(1),
    	SITTING(2),
    	STANDING(3),
    	INVALID(255),

    	;

    	private final byte code;

    	RiderPosition(int code) {
    		this.code = (byte) code;
    	}

    	private final static SparseArray<RiderPosition> BY_CODE = new SparseArray<RiderPosition>();

    	static {
    		for (RiderPosition RiderPosition : values()) {
    			BY_CODE.put(RiderPosition.getCode(), RiderPosition);
    		}
    	}

    	/**
    	 * Widens the stored signed byte, so INVALID yields -1, not 255.
    	 */
    	private int getCode() {
    		return code;
    	}

    	/**
    	 * A code with no position, such as 4, gives null; only the low byte counts, so 511 also
    	 * gives INVALID.
    	 */
    	public static RiderPosition fromCode(int code) {
    		// codes are stored as signed bytes, so 255 is looked up as -1
    		RiderPosition result = BY_CODE.get((byte) code);
    		if (result != null)
    			return result;
    		return null;
    	}
    }
}
