package com.ralrevio.common.display;

/**
 * Enumerator encapsulating data source.
 * 
 * Serialization constants 
 * <ul>
 * <li> default 0
 * <li> system 1
 * <li> global 2
 * <li> invalid 255
 * </ul>
 * 
 *
 */
enum DisplayDataSource {

	//************************************************************************
	// Public Members
	//************************************************************************

	WF_DISPLAY_DATA_SOURCE_DEFAULT(0),	
	/**
	 * Codes are wire values and must not be renumbered.
	 */
	WF_DISPLAY_DATA_SOURCE_SYSTEM(1),	
	WF_DISPLAY_DATA_SOURCE_GLOBAL(2),	
	/**
	 * 255 is stored as byte -1, which is written to a stream as 0xFF.
	 */
	WF_DISPLAY_DATA_SOURCE_INVALID(255);
	
	//************************************************************************
	// Public Methods
	//************************************************************************

	/**
	 * @return the byte code for the data source.
	 */
	public byte getCode() {
		return code;
	}

	//************************************************************************
	// Private Members
	//************************************************************************

	private byte code;

	//************************************************************************
	// Private Methods
	//************************************************************************
	
	DisplayDataSource(int code) {
		this.code = (byte) code;
	}

}
