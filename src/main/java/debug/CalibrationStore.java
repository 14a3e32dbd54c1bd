package debug;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the connector's field records in the "CalibrationStore" preferences: counts of devices
 * seen and errors per product, the last calibration, spindown and upgrade results, time spent in
 * each GATT state, and the last message logged per place.
 */
public final class CalibrationStore {

    private static final String PREFS = "CalibrationStore";

    private CalibrationStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String join(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(part);
        }
        return sb.toString();
    }

    private static void increment(Context context, String key) {
        if (context == null) return;
        SharedPreferences p = prefs(context);
        p.edit().putLong(key, p.getLong(key, 0) + 1).apply();
    }

    private static void put(Context context, String key, String value) {
        if (context == null) return;
        prefs(context).edit().putString(key, value).apply();
    }

    private static void add(Context context, String key, long value) {
        if (context == null) return;
        SharedPreferences p = prefs(context);
        p.edit().putLong(key, p.getLong(key, 0) + value).apply();
    }

    /** Counts one sighting or connection of the product. */
    public static void register(Context context, Object productType) {
        increment(context, "register." + productType);
    }

    /** Counts one connection error of the product. */
    public static void reportError(Context context, Object productType, Object error) {
        increment(context, "error." + productType + "." + error);
    }

    /** Keeps the last error message from one place; the first two parts name the place. */
    public static void recordError(Context context, String tag, String method, Object... message) {
        increment(context, "error." + tag + "." + method);
        put(context, "lastError." + tag + "." + method, join(message));
    }

    /** Keeps the last message logged from one place. */
    public static void log(Context context, String tag, String method, Object... message) {
        put(context, "log." + tag + "." + method, join(message));
    }

    /** Adds the time spent in one GATT state. */
    public static void recordStateTime(Context context, String state, long millis) {
        add(context, "stateTime." + state, millis);
    }

    public static void logUpgradeResult(Context context, Object productType, String outcome, int dfuMisses, int pollWaits) {
        increment(context, "upgrade." + productType + "." + outcome);
        put(context, "lastUpgrade." + productType, join(outcome, "dfuMisses=" + dfuMisses, "pollWaits=" + pollWaits));
    }

    public static void saveUpgradeDuration(Context context, String id, long millis) {
        put(context, "upgradeDuration." + id, Long.toString(millis));
    }

    public static void saveUpgradeResult(Context context, String id, String result) {
        put(context, "upgradeResult." + id, result);
    }

    public static void putSpindownResult(Context context, Object productType, long result) {
        put(context, "spindown." + productType, Long.toString(result));
    }

    public static void recordLoadResult(Context context, Object productType, Object result) {
        increment(context, "load." + productType + "." + result);
    }

    /** Keeps the last run-calibration outcome. */
    public static void storeResult(Context context, Object result) {
        put(context, "runCalibration.result", String.valueOf(result));
    }

    /** Keeps the last run-calibration curve constant. */
    public static void storeConstant(Context context, double constant) {
        put(context, "runCalibration.constant", Double.toString(constant));
    }
}
