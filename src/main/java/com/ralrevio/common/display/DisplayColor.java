package com.ralrevio.common.display;

import android.graphics.Color;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Enumerator encapsulating color types based on built-in graphics library color constants.
 * 
 * Serialization constants 
 * <ul>
 * <li> black 0
 * <li> dark grey 1
 * <li> light grey 2
 * <li> white 3
 * <li> none 4
 * <li> invalid 255
 * </ul>
 * 
 *
 */
public enum DisplayColor {

	//************************************************************************
	// Public Members
	//************************************************************************

	BLACK(0, "Black", Color.BLACK), 
	/**
	 * Lookups use these strings, not the constant names. "DarkGray" matches, but "DARK_GREY" does
	 * not.
	 */
	DARK_GREY(1, "DarkGray", Color.DKGRAY), 
	LIGHT_GREY(2, "LightGray", Color.LTGRAY), 
	WHITE(3, "White", Color.WHITE),
	/**
	 * NONE and INVALID both draw as transparent. Only the code tells them apart.
	 */
	NONE(4, "None", Color.TRANSPARENT), 
	INVALID(255, "Invalid", Color.TRANSPARENT);

	//************************************************************************
	// Public Methods
	//************************************************************************
	
	/**
	 * Convert a string to an DisplayColor
	 * 
	 * @param string
	 *            String
	 * @return DisplayColor
	 */
	public static DisplayColor fromString(String string) {
		// A null or unknown string yields NONE, not INVALID.
		DisplayColor displayColor = (string != null) ? stringMap.get(string.toUpperCase(Locale.US)) : null;
		return (displayColor != null) ? displayColor : NONE;
	}

	/**
	 * Find a color by code
	 * 
	 * @param code
	 * @return color
	 */
	public static DisplayColor fromCode(int code) {
		// There is no fallback here. Any code not in the table, such as 5 to 254, returns null.
		return codeMap.get(code);
	}

	/**
	 * @return the android color code for the enum instance.
	 */
	public int getAndroidColorCode() {
		return androidColor;
	}

	/**
	 * @return the code of the DisplayColor
	 */
	public int getCode() {
		return code;
	}

	
	/**
	 * @return the string of the DisplayColor
	 */
	public String getString() {
		return string;
	}

	//************************************************************************
	// Private Members
	//************************************************************************

	private final int code;
	private final String string;
	private final int androidColor;

	private static SparseArray<DisplayColor> codeMap = new SparseArray<DisplayColor>();
	private static Map<String, DisplayColor> stringMap = new HashMap<String, DisplayColor>();
	
	//************************************************************************
	// Private Methods
	//************************************************************************
	
	static {
		for (DisplayColor displayColor : DisplayColor.values()) {
			// Each constant has a distinct code and string, so no entry overwrites another.
			codeMap.put(displayColor.getCode(), displayColor);
			stringMap.put(displayColor.getString().toUpperCase(Locale.US), displayColor);
		}
	}

	/**
	 * Instance constructor 
	 *
	 * @param code Numeric code
	 * @param string Enum name as a string
	 * @param androidColor Android color corresponding to the enum constant
	 */
	private DisplayColor(int code, String string, int androidColor) {
		this.code = code;
		this.string = string;
		this.androidColor = androidColor;
	}

}
