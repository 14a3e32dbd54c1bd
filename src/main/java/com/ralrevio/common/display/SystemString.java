/*
 * Names the standard strings a display can refer to, each with a one-byte code, and looks them up
 * by name. fromString scans a set that is filled once in the static block. It compares names
 * case-insensitively after trimming and returns UNKNOWN (code 0) when nothing matches.
 */
package com.ralrevio.common.display;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Enumerator defining several standard strings. 
 * 
 *
 */
enum SystemString {

	//************************************************************************
	// Public Members
	//************************************************************************

	systemStringStartupCopyright       (1), 
	systemStringStartupRights          (2), 
	systemStringInitialURL             (3), 
	systemStringSearchInform           (4), 
	systemStringFactoryResetAsk        (5), 
	systemStringAlertConnectionFoundInform (6), 
	systemStringAlertConnectionLostInform (7), 
	systemStringSyncInform             (8), 
	systemStringSoftwareUpdateInform   (9), 
	systemStringAlertBatteryLowInform  (10), 
	systemStringAlertAutoPowerDownTap  (11), 
	/**
	 * Code 45 is listed out of numeric order. Serialization uses the explicit code, while values()
	 * and ordinal() follow this listing.
	 */
	systemStringAlertAutoPowerDownInform (45), 
	systemStringCalendarDayOfWeekFullSun (12), 
	systemStringCalendarDayOfWeekFullMon (13), 
	systemStringCalendarDayOfWeekFullTue (14), 
	systemStringCalendarDayOfWeekFullWed (15), 
	systemStringCalendarDayOfWeekFullThu (16), 
	systemStringCalendarDayOfWeekFullFri (17), 
	systemStringCalendarDayOfWeekFullSat (18), 
	systemStringCalendarDayOfWeekAbbrSun (19), 
	systemStringCalendarDayOfWeekAbbrMon (20), 
	systemStringCalendarDayOfWeekAbbrTue (21), 
	systemStringCalendarDayOfWeekAbbrWed (22), 
	systemStringCalendarDayOfWeekAbbrThu (23), 
	systemStringCalendarDayOfWeekAbbrFri (24), 
	systemStringCalendarDayOfWeekAbbrSat (25), 
	systemStringCalendarMonthAbbrJan   (26), 
	systemStringCalendarMonthAbbrFeb   (27), 
	systemStringCalendarMonthAbbrMar   (28), 
	systemStringCalendarMonthAbbrApr   (29), 
	systemStringCalendarMonthAbbrMay   (30), 
	systemStringCalendarMonthAbbrJun   (31), 
	systemStringCalendarMonthAbbrJul   (32), 
	systemStringCalendarMonthAbbrAug   (33), 
	systemStringCalendarMonthAbbrSep   (34), 
	systemStringCalendarMonthAbbrOct   (35), 
	systemStringCalendarMonthAbbrNov   (36), 
	systemStringCalendarMonthAbbrDec   (37), 
	systemStringTotalWeeklyVariableName (38), 
	systemStringTotalWeeklyVariableValue (39), 
	systemStringTotalWeeklyVariableUnits (40), 
	systemStringLanguageLocale         (41), 
	systemStringLanguageName           (42), 
	systemStringDeviceSerialNumber     (43), 
	systemStringSoftwareVersion        (44), 
	systemStringSystemTime             (46), 
	systemStringSystemDate             (47), 
	systemStringSoftwareUpdateSuccessfulInform (48), 
	systemStringSoftwareUpdateFailedInform (49), 
	systemStringAlertCloseInstruct     (50), 
	systemStringInitialInform          (51), 
	systemStringGoal                   (52), 
	systemStringWeekAverge             (53), 
	systemStringMeasurementSteps       (54), 
	systemStringMeasurementMeters      (55), 
	systemStringMeasurementMeterAbbrU  (56), 
	systemStringMeasurementMeterAbbrL  (57), 
	systemStringMeasurementKilometers  (58), 
	systemStringMeasurementKilometerAbbrU (59), 
	systemStringMeasurementKilometerAbbrL (60), 
	systemStringMeasurementFeet        (61), 
	systemStringMeasurementFeetAbbr    (62), 
	systemStringMeasurementMile        (63), 
	systemStringMeasurementMileAbbr    (64), 
	systemStringMeasurementCalories    (65), 
	systemStringMeasurementSleep       (66), 
	systemStringMeasurementTotal       (67), 
	systemStringMeasurementLap         (68), 
	systemStringActivitySavingInform   (69), 
	systemStringInstructTap            (70), 
	systemStringContinueAsk            (71), 
	systemStringMeasurementHours       (72), 
	/**
	 * 241 and 242 do not fit a signed byte. The cast in the constructor stores -15 and -14, whose
	 * low eight bits are still 0xF1 and 0xF2.
	 */
	systemStringMobileDeviceName       (241), 
	systemStringApplicationName        (242), 
	/**
	 * UNKNOWN is what fromString returns for an unmatched name, and its code is 0.
	 */
	UNKNOWN                            (0);

	//************************************************************************
	// Public Methods
	//************************************************************************
	
	/**
	 * @return  the byte code for the system string.
	 */
	public byte getCode() {
		// The result is signed, so for the 241 and 242 entries mask it with 0xFF to get the listed
		// number back.
		return code;
	}

    /**
     * returns the SystemString associated with the given string, or SystemString.UNKNOWN if the
     * string does not correspond to a known enum
     *
     * @param string the string that is the enum
     */
    public static SystemString fromString(String string) {
    	// Set iteration order is unspecified, but enum names differ even when case is ignored, so
    	// at most one constant can match. A null argument throws NullPointerException on the first
    	// comparison.
    	for (SystemString s : allStrings) {
    		String name = s.toString(); 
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
	 * Declared above the static block so it is initialized before that block fills it. Static
	 * initializers run in textual order, after the constants are built.
	 */
	private static final Set<SystemString> allStrings = new HashSet<SystemString>();

	//************************************************************************
	// Private Methods
	//************************************************************************
	
	SystemString(int code) {
		this.code = (byte) code;
	}

	static {
		for (SystemString s : SystemString.values()) {
			allStrings.add(s); 
		}
	}

}
