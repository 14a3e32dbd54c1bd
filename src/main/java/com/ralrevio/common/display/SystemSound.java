package com.ralrevio.common.display;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Enumerator defining several standard sounds. 
 * 
 *
 */
enum SystemSound {

	//************************************************************************
	// Public Members
	//************************************************************************

	systemSoundPowerOn(1), 
	systemSoundPowerOff(2), 
	systemSoundButton(3), 
	systemSoundNotApplicable(4), 
	systemSoundAlertDefault(5), 
	/**
	 * UNKNOWN, code 0, is the fallback for unmatched names.
	 */
	UNKNOWN(0);

	//************************************************************************
	// Public Methods
	//************************************************************************
	
	/**
	 * @return  the byte code for the system sound.
	 */
	public byte getCode() {
		return code;
	}


    /**
     * returns the SystemSound associated with the given string, or SystemSound.UNKNOWN if the
     * string does not correspond to a known enum
     *
     * @param string the string that is the enum
     */
    public static SystemSound fromString(String string) {
    	for (SystemSound s : allSounds) {
    		String name = s.toString(); 
    		// Constant names are compared ignoring case and surrounding spaces, so "
    		// SYSTEMSOUNDBUTTON " gives systemSoundButton. A null argument throws
    		// NullPointerException.
    		if (name.toLowerCase(Locale.US).trim().equals(string.toLowerCase(Locale.US).trim())) {
    			return s;
    		}
    	}
    	return UNKNOWN;
    }	

	//************************************************************************
	// Private Members
	//************************************************************************

	private final byte code;

	/**
	 * Set order is unspecified, but names are unique, so order cannot change the result.
	 */
	private static final Set<SystemSound> allSounds = new HashSet<SystemSound>(); 

	
	//************************************************************************
	// Private Methods
	//************************************************************************
	
	/**
	 * Constructor taking byte value representing enum
	 * @param value byte value 
	 */
	SystemSound(int value) {
		this.code = (byte) value;
	}

	static 	{
		// This runs after all constants are constructed, so values() is complete.
		for (SystemSound s : SystemSound.values()) {
			allSounds.add(s); 
		}
	}

}
