/*
 * Maps numeric ANT+ manufacturer ids to constants. fromId() scans every constant for a matching id
 * and falls back to UNKNOWN, and toString() gives the display name.
 */
package com.ralrevio.connector.conn.devices.zalreto;

/**
 * ANT+ manufacturer ids (the common manufacturer table of the ANT+ device profiles) with the name
 * shown for each.
 */
public enum ZalreToManufacturer {
    /**
     * The ids are not contiguous: 2, 4, 42 and 54 to 68 have no constant, so they map to UNKNOWN.
     */
    GARMIN(1, "Garmin"), ZEPHYR(3, "Zephyr"), DAYTON(5, "Dayton"), IDT(6, "IDT"), SRM(7, "SRM"),
    QUARQ(8, "Quarq"), IBIKE(9, "iBike"), SARIS(10, "Saris"), SPARK_HK(11, "Spark HK"), TANITA(12, "Tanita"),
    ECHOWELL(13, "Echowell"), DYNASTREAM_OEM(14, "Dynastream OEM"), NAUTILUS(15, "Nautilus"),
    DYNASTREAM(16, "Dynastream"), TIMEX(17, "Timex"), METRIGEAR(18, "MetriGear"), XELIC(19, "Xelic"),
    BEURER(20, "Beurer"), CARDIOSPORT(21, "Cardiosport"), A_AND_D(22, "A&D"), HMM(23, "HMM"),
    SUUNTO(24, "Suunto"), THITA_ELEKTRONIK(25, "Thita Elektronik"), GPULSE(26, "GPulse"),
    CLEAN_MOBILE(27, "Clean Mobile"), PEDAL_BRAIN(28, "Pedal Brain"), PEAKSWARE(29, "Peaksware"),
    SAXONAR(30, "Saxonar"), LEMOND_FITNESS(31, "LeMond Fitness"), DEXCOM(32, "Dexcom"),
    WAHOO_FITNESS(33, "Wahoo Fitness"), OCTANE_FITNESS(34, "Octane Fitness"), ARCHINOETICS(35, "Archinoetics"),
    THE_HURT_BOX(36, "The Hurt Box"), CITIZEN_SYSTEMS(37, "Citizen Systems"), MAGELLAN(38, "Magellan"),
    OSYNCE(39, "o-synce"), HOLUX(40, "Holux"), CONCEPT2(41, "Concept2"), ONE_GIANT_LEAP(43, "One Giant Leap"),
    ACE_SENSOR(44, "Ace Sensor"), BRIM_BROTHERS(45, "Brim Brothers"), XPLOVA(46, "Xplova"),
    PERCEPTION_DIGITAL(47, "Perception Digital"), BF1SYSTEMS(48, "BF1Systems"), PIONEER(49, "Pioneer"),
    SPANTEC(50, "Spantec"), METALOGICS(51, "Metalogics"), FOUR_IIIIS(52, "4iiii"), SEIKO_EPSON(53, "Seiko Epson"),
    /**
     * UNKNOWN holds id -1, so fromId(-1) also returns UNKNOWN. fromId(69) returns STAGES_CYCLING,
     * and fromId(42) returns UNKNOWN.
     */
    STAGES_CYCLING(69, "Stages Cycling"), DEVELOPMENT(255, "Development"), UNKNOWN(-1, "Unknown");

    private final int id;
    private final String displayName;

    ZalreToManufacturer(int id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public static ZalreToManufacturer fromId(int id) {
        // A linear scan over a fresh values() array on each call; the first matching id wins.
        for (ZalreToManufacturer manufacturer : values()) {
            if (manufacturer.id == id) {
                return manufacturer;
            }
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        // toString() gives the display name, not the constant name (FOUR_IIIIS prints "4iiii"), so
        // use name() where the constant name is needed.
        return displayName;
    }
}
