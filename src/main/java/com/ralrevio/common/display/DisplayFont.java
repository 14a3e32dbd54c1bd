package com.ralrevio.common.display;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import logging.Logger2;

/**
 * Enumerator encapsulating font types. 
 * The name: SystemXX is a font 
 * where XX corresponds to the height.
 * 
 * Serialization constants 
 * <ul>
 * <li> 0 wf_display_font_system_10
 * <li> 1 wf_display_font_system_19
 * <li> 2 wf_display_font_system_26
 * <li> 3 wf_display_font_system_33
 * <li> 4 wf_display_font_system_48
 * <li> 5 wf_display_font_system_12
 * <li> 6 wf_display_font_system_14
 * <li> 7 wf_display_font_system_16
 * <li> 19 wf_display_font_system_18
 * <li> 20 wf_display_font_system_24
 * <li> 21 wf_display_font_system_30
 * <li> 22 wf_display_font_system_36
 * <li> 23 wf_display_font_system_42
 * <li> 24 wf_display_font_system_52
 * <li> 25 wf_display_font_system_62
 * <li> 26 wf_display_font_system_76
 * <li> 27 wf_display_font_system_94
 * <li> 28 wf_display_font_system_39
 * <li> 255 wf_display_font_invalid
 * </ul>
 * 
 *
 */
public enum DisplayFont {

	/**
	 * Enumerates supported DisplayFont.
	 */	
	SYSTEM10(0, "System10"), 
	SYSTEM19(1, "System19"), 
	SYSTEM26(2, "System26"), 
	SYSTEM33(3, "System33"), 
	SYSTEM48(4, "System48"), 
	SYSTEM12(5, "System12"),
	SYSTEM14(6, "System14"), 
	SYSTEM16(7, "System16"), 
	/**
	 * Codes jump from 7 to 19. fromCode returns INVALID for 8 to 18.
	 */
	SYSTEM18(19, "System18"), 
	SYSTEM24(20, "System24"), 
	SYSTEM30(21, "System30"), 
	SYSTEM36(22, "System36"), 
	SYSTEM42(23, "System42"), 
	SYSTEM52(24, "System52"), 
	SYSTEM62(25, "System62"), 
	SYSTEM76(26, "System76"), 
	SYSTEM94(27, "System94"),
	SYSTEM39(28, "System39"),	
	/**
	 * INVALID has an empty string, so getHeight on it throws NumberFormatException.
	 */
	INVALID(255, "");
	
	/**
	 * Converts a code to a DisplayFont.
	 * @param code Numeric code.
	 * @return DisplayFont.
	 */
	public static DisplayFont fromCode(int code) {
		DisplayFont font = codeMap.get(code); 
		if (font != null) return font; 
		LOG.d("fromCode unrecognized font code", code);
		return INVALID; 
	}

	/**
	 * Convert a number or string to an DisplayFont.
	 * @param string String or string-formatted number.
	 * @return DisplayFont.
	 */
	public static DisplayFont fromString(String string) {
		// The name is tried first, then a numeric code. "System26" and "2" both give SYSTEM26, and
		// "300" gives INVALID. A null argument throws NullPointerException here.
		DisplayFont font = stringMap.get(string.toUpperCase(Locale.US)); 
		if (font == null) {
			try {
				font = fromCode(Integer.parseInt(string)); 
			} catch (Exception e) {
				LOG.d("fromString unrecognized font string", string);
				font = INVALID;
			}				
		}
		return font; 
	}

	
	/**
	 * Retrieve font height.
	 * @return the height for the DisplayFont enum constant.
	 */
	public int getHeight() {
		// The height is read from the name, so "System26" gives 26. New fonts must keep the
		// "System<height>" form.
		return Integer.parseInt(getString().toUpperCase(Locale.US).replace("SYSTEM", ""));
	}
	
	
	/**
	 * @return The numeric code associated with the enum constant.
	 */
	public int getCode() {
		return code;
	}

		
	/**
	 * @return The enum constant name as a string.
	 */
	public String getString() {
		return string;
	}

	//************************************************************************
	// Private Members
	//************************************************************************

	private static final Logger2 LOG = new Logger2("DisplayFont");

	private final int code;
	private final String string;

	private static final SparseArray<DisplayFont> codeMap   = new SparseArray<DisplayFont>();
	private static final Map<String, DisplayFont> stringMap = new HashMap<String, DisplayFont>();

	//************************************************************************
	// Private Methods
	//************************************************************************

	/**
	 * Create convenience maps
	 */
	static {
		for (DisplayFont font : DisplayFont.values()) {
			codeMap.put(font.getCode(), font);
			stringMap.put(font.getString().toUpperCase(Locale.US), font);
		}
	}

	/**
	 * @param code Numeric code.
	 * @param string Enum name as a string. 
	 */
	private DisplayFont(int code, String string) {
		this.code = code;
		this.string = string;
	}

}
