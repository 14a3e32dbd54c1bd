package com.ralrevio.common.display;

/**
 * Identifies the type of a display element
 * 
 * Serialization constants 
 * <ul>
 * <li> 1 page
 * <li> 3 rect
 * <li> 4 string
 * <li> 6 bitmap
 * <li> 8 global sound
 * <li> 9 global string
 * <li> 10 global bitmap
 * <li> 255 invalid
 * </ul>
 * 
 *
 */
enum DisplayElementType {
	//************************************************************************
	// Public Members
	//************************************************************************

	WF_DISPLAY_ELEMENT_PAGE(1),	
	/**
	 * Codes are wire values written as the first byte of an element's binary form. 2, 5 and 7 are
	 * not used.
	 */
	WF_DISPLAY_ELEMENT_RECT(3),	
	WF_DISPLAY_ELEMENT_STRING(4),	
	WF_DISPLAY_ELEMENT_BITMAP(6),	
	WF_DISPLAY_ELEMENT_GLOBAL_SOUND(8),	
	WF_DISPLAY_ELEMENT_GLOBAL_STRING(9),	
	WF_DISPLAY_ELEMENT_GLOBAL_BITMAP(10),	
	/**
	 * 255 is stored as byte -1, which serializes as 0xFF.
	 */
	WF_DISPLAY_ELEMENT_INVALID(255);
	
	//************************************************************************
	// Public Methods
	//************************************************************************

	/**
	 * @return the byte code for the element type.
	 */
	public byte getCode() {
		return code;
	}

	//************************************************************************
	// Private Members
	//************************************************************************

	private final byte code;

	//************************************************************************
	// Private Methods
	//************************************************************************
	
	DisplayElementType(int code) {
		this.code = (byte) code;
	}

}
