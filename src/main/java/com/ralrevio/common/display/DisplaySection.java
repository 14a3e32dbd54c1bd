/*
 * Numbers the sections of a display definition, from pages through bitmaps, with byte codes 0 to 4
 * that follow their declaration order.
 */
package com.ralrevio.common.display;

/**
 * Enumerator encapsulating the display sections.
 * 
 *
 */
enum DisplaySection {

	//************************************************************************
	// Public Members
	//************************************************************************

	
	WF_DISPLAY_SECTION_PAGES(0),
	WF_DISPLAY_SECTION_SOUNDS(1),
	WF_DISPLAY_SECTION_STRINGS(2),
	WF_DISPLAY_SECTION_BUTTONS(3),
	WF_DISPLAY_SECTION_BITMAPS(4);
	
	//************************************************************************
	// Public Methods
	//************************************************************************

	/**
	 * @return the code for the section.
	 */
	public byte getCode() {
		// Returned as a byte, ready to be written as a single value.
		return code;
	}

	//************************************************************************
	// Private Members
	//************************************************************************

	private final byte code;

	//************************************************************************
	// Private Methods
	//************************************************************************

	DisplaySection(int code) {
		// The codes are set explicitly, so reordering the constants leaves the serialized values
		// unchanged.
		this.code = (byte) code;
	}

}
