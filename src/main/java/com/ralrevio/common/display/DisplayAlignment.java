package com.ralrevio.common.display;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Identifies text alignment
 * 
 * Serialization constants 
 * <ul>
 * <li> left 0
 * <li> center 1
 * <li> right 2
 * <li> invalid 255
 * </ul>
 * 
 *
 */
public enum DisplayAlignment {

	//************************************************************************
	// Public Members
	//************************************************************************

	LEFT(0, "left"), 
	CENTER(1, "center"), 
	RIGHT(2, "right"), 
	/**
	 * INVALID has an empty string, so fromString("") maps to INVALID through the string map as
	 * well as through the fallback.
	 */
	INVALID(255, "");

	//************************************************************************
	// Public Methods
	//************************************************************************

	/**
	 * Converts a code to a DisplayAlignment
	 * 
	 * @param code
	 *            Numeric code
	 * @return DisplayAlignment
	 */
	public static DisplayAlignment fromCode(int code) {
		DisplayAlignment displayAlignment = codeMap.get(code);
		// Unknown codes fall back to INVALID, so this never returns null.
		return (displayAlignment != null) ? displayAlignment : INVALID; 
	}

	/**
	 * Convert a string to an DisplayAlignment
	 * 
	 * @param string
	 *            String
	 * @return DisplayAlignment
	 */
	public static DisplayAlignment fromString(String string) {
		// Matching ignores case because the keys are stored upper-cased. A null argument throws
		// NullPointerException before the lookup.
		DisplayAlignment displayAlignment = stringMap.get(string.toUpperCase(Locale.US));
		return (displayAlignment != null) ? displayAlignment : INVALID;
	}

	/**
	 * @return the code for DisplayAlignment
	 */
	public int getCode() {
		return code;
	}

	/**
	 * @return the string of DisplayAlignment
	 */
	public String getString() {
		return string;
	}

	/**
	 * Check if DisplayAlignment is center.
	 * 
	 * @return true if DisplayAlignment is center, false otherwise.
	 */
	public boolean isCenter() {
		return this == CENTER;
	}

	/**
	 * Check if DisplayAlignment is right.
	 * 
	 * @return true if DisplayAlignment is right, false otherwise.
	 */
	public boolean isRight() {
		return this == RIGHT;
	}

	//************************************************************************
	// Private Members
	//************************************************************************

	private final int    code;
	private final String string;

	private static final SparseArray<DisplayAlignment> codeMap   = new SparseArray<DisplayAlignment>();
	private static final Map<String, DisplayAlignment> stringMap = new HashMap<String, DisplayAlignment>();

	//************************************************************************
	// Private Methods
	//************************************************************************

	static {
		// Keys are upper-cased with Locale.US so lookups do not depend on the device locale.
		for (DisplayAlignment displayAlignment : DisplayAlignment.values()) {
			codeMap.put(displayAlignment.getCode(), displayAlignment);
			stringMap.put(displayAlignment.getString().toUpperCase(Locale.US), displayAlignment);
		}
	}

	DisplayAlignment(int code, String string) {
		this.code = code;
		this.string = string;
	}

}
