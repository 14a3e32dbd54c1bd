/*
 * Identifies a known product from the name a device advertises, matching it against each
 * constant's regular expressions in declaration order. It also supplies generic fallbacks for when
 * no name matches. The GENERIC_* constants carry no patterns, so they are reached only through
 * fromSensorType or by direct reference. fromAntDeviceDetails is the lookup hook for the ANT side.
 */
package com.ralrevio.connector.conn.connections.params;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.connector.HardwareConnectorTypes;

/**
 * Known products, detected from their advertised device name.
 */
public enum ProductType {

    // 4iiii
    _4iiiiViiiiva("^Viiiiva[0-9A-F]{4}$"),

    // Beets
    BEETS_BLU("^Beets BLU HRM1$"),

    // Casio
    CASIO_STB1000("^CASIO STB-1000 $"),

    // CatEye
    CATEYE_CSC("^CATEYE_CSC$"),
    CATEYE_HR("^CATEYE_HRM$"),

    // Cycleops
    CYCLEOPS_POWERCAL("^PowerCal$"),
    CYCLEOPS_POWERTAP("^powertap$"),

    // Generic
    GENERIC_BIKE_CADENCE,
    GENERIC_BIKE_POWER,
    GENERIC_BIKE_SPEED,
    GENERIC_BIKE_SPEED_CADENCE,
    GENERIC_FOOTPOD,
    GENERIC_HEARTRATE,

    // Kinetic
    KINETIC_IN_RIDE("^InRide by Wahoo$"),

    // Magellan
    MAGELLAN_BOISE("^Boise$"),
    MAGELLAN_ECHO("^Echo$"),

    MI_COACH_HRM("^miCoach HRM$"),
    MIO_GLOBAL_ALPHA("^ALPHA$", "^MIO GLOBAL$"),

    // Nordic
    NORDIC_DFU_MODE("^DFU$"),

    // Pear
    PEAR_HRM("^PEAR V1.7$", "^PEAR V3.0$"),

    // Polar
    POLAR_RUN("^Polar RUN [0-9]{8}$"),

    // Powerbeam Pro
    POWER_BEAM_PRO_BT("^powerbeam$"),

    // Scosche
    SCOSCHE_HRM("^Scosche HRM"),
    SCOSCHE_SPEED_CADENCE("^Scosche BlueSC"),

    // Sleep Rate
    SLEEP_RATE_HR("^SleepRate BLE v1.2$"),

    // Smart Ease
    SMART_EASE_HR("^Smart Ease HR Strap$"),

    // Spree
    SPREE_FITNESS_MONITOR("^Spree$"),

    // Stages
    STAGES_POWER("stages_power_meter"),

    // TimeX M054
    TIMEX_M054("^TIMEX [0-9a-fA-F]{4}$"),

    WAHOO_BALANCE("^Wahoo Scale.*"),
    WAHOO_BLUEHR("^Wahoo HRM.*"),
    WAHOO_BLUESC("^Wahoo BlueSC.*", "^Wahoo BlueSC [0-9a-fA-F]{4}$"),
    WAHOO_KICKR("^Wahoo KICKR$"),
    WAHOO_RFLKT("^RFLKT$"),
    WAHOO_RFLKT_PLUS("^RFLKT\\+$"),
    WAHOO_RPM("^Wahoo Cadence Pod$", "^RPM$", "^RPM [0-9a-fA-F]{4}$"),
    WAHOO_TICKR("^TICKR$", "^TICKR [0-9a-fA-F]{4}$"),
    WAHOO_TICKR_RUN("^TICKR RUN$", "^TICKR RUN [0-9a-fA-F]{4}$"),
    WAHOO_TICKR_X("^TICKR X$", "^TICKR X [0-9a-fA-F]{4}$"),;

    /**
     * Empty for the GENERIC_* constants, which declare no patterns. fromName also tolerates null
     * here.
     */
    private final String namePatterns[];


    /**
     * Called with no arguments, the varargs array is empty rather than null.
     */
    private ProductType(@Nullable String... namePatterns) {
        this.namePatterns = namePatterns;
    }

    @Nullable
    public static ProductType fromName(@Nullable String name) {
        if (name != null) {
            // The first match in declaration order wins, so a name that matches patterns of two
            // constants yields the earlier constant.
            for (ProductType productType : ALL_VALUES) {
                String[] namePatterns = productType.namePatterns;
                if (namePatterns != null && namePatterns.length != 0) {
                    for (String namePattern : namePatterns) {
                        // String.matches tests the whole name, so only patterns ending in ".*"
                        // accept extra trailing text. For example, "TICKR X 1A2B" fails both
                        // WAHOO_TICKR patterns and matches the second WAHOO_TICKR_X pattern.
                        if (name.matches(namePattern)) {
                            return productType;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Only these seven sensor types are mapped. Any other type throws AssertionError.
     */
    @SuppressWarnings("incomplete-switch")
    @NonNull
    public static ProductType fromSensorType(@NonNull HardwareConnectorTypes.SensorType sensorType) {
        switch (sensorType) {
            case BIKE_POWER:
                return GENERIC_BIKE_POWER;

            case BIKE_SPEED_CADENCE:
                return GENERIC_BIKE_SPEED_CADENCE;

            case BIKE_SPEED:
                return GENERIC_BIKE_SPEED;

            case BIKE_CADENCE:
                return GENERIC_BIKE_CADENCE;

            // DISPLAY is the one sensor type mapped to a specific product rather than a generic
            // one.
            case DISPLAY: // RFLKT
                return WAHOO_RFLKT;

            case FOOTPOD:
                return GENERIC_FOOTPOD;

            case HEARTRATE:
                return GENERIC_HEARTRATE;
        }

        throw new AssertionError();
    }

    /**
     * No specific ANT+ products are detected yet.
     *
     * @return always null
     */
    @Nullable
    @SuppressWarnings("UnusedParameters")
    public static ProductType fromAntDeviceDetails(@NonNull ANTSensorConnectionParams.AntSensorType antSensorType,
                                                   @Nullable String manufacturer,
                                                   int modelNumber) {
        return null;
    }

    /**
     * Cached because values() returns a new array on every call. It is declared after the
     * constants, as enum syntax requires, and is set during class initialization, before fromName
     * can be called from outside.
     */
    private static final ProductType[] ALL_VALUES = values();

}
