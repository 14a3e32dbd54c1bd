package app.resources2;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.Date;

import app.main.RWAppHelper;
import base.AppDispatchers;
import androidx.core.content.res.ResourcesCompat;

/**
 * Static helpers built on the application context from RWAppHelper.getInstance() or
 * AppDispatchers.getInstance. They cover preferences, resources, intents and server selection.
 * Every preference lives in the one private SharedPreferences file named in getSharedPrefs.
 */
public class AppUtils {

    /**
     * Uses the RWAppHelper context; the result never has a path, see getServerOrigin(Context).
     */
    public static String getServerOrigin() {
        return getServerOrigin(RWAppHelper.getInstance());
    }


    /**
     * If RWAppHelper.getInstance() returns null, readStringPref returns the default instead of
     * failing; readIntPrefApp behaves the same way.
     */
    public static String readStringPrefApp(final String key, final String deflt) {
        return readStringPref(RWAppHelper.getInstance(), key, deflt);
    }

    /**
     * Builds the ACTION_VIEW intent directly from the uri, whereas newUriViewIntent sends the same
     * action through AppDispatchers.createIntent.
     */
    public static Intent newViewIntent(final Uri uri) {
        final String action = Intent.ACTION_VIEW;
        return new Intent(action, uri);
    }

    /**
     * Takes the adapter's name, trimmed, and falls back to the device model. Any exception in the
     * chain is printed and treated as no name: on a device without Bluetooth getDefaultAdapter
     * returns null, so getName throws, and a null name makes trim throw. A name made only of
     * spaces trims to empty, so it also yields Build.MODEL.
     */
    public static String getBluetoothName() {
        String name;

        try {
            name = BluetoothAdapter.getDefaultAdapter().getName().trim();
        } catch (Exception e) {
            e.printStackTrace();
            name = null;
        }

        if (name == null || name.isEmpty()) {
            name = Build.MODEL;
        }

        return name;
    }

    /**
     * With a null theme, the drawable is loaded without resolving theme attributes.
     */
    public static Drawable getDrawable(final int id) {
        return ResourcesCompat.getDrawable(RWAppHelper.getInstance().getResources(), id, null);
    }

    /**
     * True only when the sensor service reports a default sensor of TYPE_PRESSURE.
     */
    public static boolean hasPressureSensor() {
        Context ctx = RWAppHelper.getInstance();
        SensorManager sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        return sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null;
    }

    public static Intent newActionIntent(final String action) {
        return new Intent(action);
    }

    public static Intent newUriViewIntent(final Uri uri) {
        return buildIntent(uri, Intent.ACTION_VIEW);
    }

    /**
     * Both buildIntent and newUriViewIntent hand the uri and action to
     * AppDispatchers.createIntent, so that method decides how the intent is built.
     */
    public static Intent buildIntent(final Uri uri, final String action) {
        return AppDispatchers.getInstance().createIntent(uri, action);
    }

    /**
     * The AppDispatchers context supplies the package for this explicit intent.
     */
    public static Intent newActivityIntent(final Class<?> target) {
        return new Intent(AppDispatchers.getInstance(), target);
    }

    /**
     * Carries only the running app's package name, with no action or component; callers add those,
     * and the intent then resolves only within this package.
     */
    public static Intent newPackageIntent() {
        final String packageName = AppDispatchers.getInstance().getApplicationInfo().packageName;
        return new Intent().setPackage(packageName);
    }

    /**
     * The args fill the format placeholders of the string resource, as Context.getString(int,
     * Object...) does.
     */
    public static String getFormattedString(final int stringId, final Object... args) {
        return RWAppHelper.getInstance().getString(stringId, args);
    }

    public static int readIntPrefApp(final String key, final int deflt) {
        return readIntPref(RWAppHelper.getInstance(), key, deflt);
    }

    public static String getServerOrigin(final Context context) {
        final ServerAddress server = getServerAddress(context);
        final StringBuilder sb = new StringBuilder(server.scheme);
        sb.append("://");
        sb.append(server.host);
        // A port of -1 means none: it is the ServerAddress default and what Uri.getPort returns
        // when the stored value has no port.
        if (server.port >= 0) {
            sb.append(":");
            sb.append(server.port);
        }
        return sb.toString();
    }

    public static boolean getBooleanRes(final int resId) {
        return RWAppHelper.getInstance().getResources().getBoolean(resId);
    }

    /**
     * Both the key and its default come from resources: the key is a string resource, and the
     * default is a bool resource read before the lookup.
     */
    public static boolean getBooleanPrefRes(final int prefKeyId, final int defaultValueId) {
        return getBooleanPrefById(prefKeyId, getBooleanRes(defaultValueId));
    }

    public static float getDimensionRes(final int resId) {
        return RWAppHelper.getInstance().getResources().getDimension(resId);
    }

    public static int getColor(final int resId) {
        return ContextCompat.getColor(RWAppHelper.getInstance(), resId);
    }

    public static String getServerUrl() {
        return getServerUrl(RWAppHelper.getInstance());
    }

    /**
     * Reads the same server preference as getServerAddress but returns a whole URL string. For
     * custom it returns the stored custom value unparsed, or empty if none is stored. beta gives
     * the http beta URL, and every other value, including dev1, dev2, prod1 and prod2, gives the
     * default https URL.
     */
    public static String getServerUrl(final Context context) {
        final String pref = readStringPref(context, context.getString(ResourceIds.pref_server_key),
                context.getString(ResourceIds.pref_server_default));
        if (pref.equals("custom")) {
            return readStringPref(context, context.getString(ResourceIds.pref_custom_server_key), "");
        } else if (pref.equals("beta")) {
            return "http://beta.routes.example";
        }

        return "https://routes.example";

    }

    public static boolean getBooleanPrefById(final int prefKeyId, final boolean defaultValue) {
        return getBooleanPref(getString(prefKeyId), defaultValue);
    }

    public static boolean getBooleanPref(final String key, final boolean defaultValue) {
        final Context context = RWAppHelper.getInstance();
        return getBooleanPref(context, key, defaultValue);
    }

    /**
     * A null context yields the default instead of failing, as in the other Context-taking
     * readers.
     */
    public static boolean getBooleanPref(final Context context, final String key, final boolean defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        SharedPreferences pref = getSharedPrefs(context);
        return pref.getBoolean(key, defaultValue);
    }

    /**
     * Uses the AppDispatchers context rather than RWAppHelper, but getSharedPrefs fixes the file
     * name, so both reach the same preferences.
     */
    public static SharedPreferences getAppPrefs() {
        return getSharedPrefs(AppDispatchers.getInstance());
    }

    /**
     * Because the file name is fixed here, every key read or written through this class shares one
     * namespace; MODE_PRIVATE keeps the file to this app.
     */
    public static SharedPreferences getSharedPrefs(final Context context) {
        return context.getSharedPreferences("com.evdetor.mobile", Context.MODE_PRIVATE);
    }

    public static String getString(final int stringId) {
        return RWAppHelper.getInstance().getString(stringId);
    }

    // A date-time argument, when given, takes precedence over the plain date of the same side
    public static String formatDateRange(final Date startDate, final Date startDateTime,
                                         final Date endDate, final Date endDateTime) {
        String end = null;
        String start;
        // Each side is first formatted with the date format, then overwritten with the date-time
        // format if a date-time is given.
        if (startDate != null) {
            start = DateFormats.dateFormat.format(startDate);
        } else {
            start = null;
        }
        if (startDateTime != null) {
            start = DateFormats.dateTimeFormat.format(startDateTime);
        }
        if (endDate != null) {
            end = DateFormats.dateFormat.format(endDate);
        }
        if (endDateTime != null) {
            end = DateFormats.dateTimeFormat.format(endDateTime);
        }
        // With both sides present they are joined by " - "; for example, a start date and an end
        // date-time give the formatted date, a dash and the formatted date-time.
        if (start != null && end != null) {
            return String.format("%s - %s", start, end);
        }
        // With only one side, the starts or ends string resource receives the formatted value as
        // its format argument; with neither side, no_date is returned.
        if (start != null) {
            return RWAppHelper.getInstance().getString(ResourceIds.starts, start);
        }
        if (end != null) {
            return RWAppHelper.getInstance().getString(ResourceIds.ends, end);
        }
        return RWAppHelper.getInstance().getString(ResourceIds.no_date);
    }

    // Enum preferences are stored by ordinal
    @SuppressWarnings("unchecked")
    public static <T extends Enum<T>> T readEnumPrefApp(final String key, final T deflt) {
        // deflt must be non-null: its ordinal is the fallback when the key is absent, and its
        // declaring class supplies the constants. getDeclaringClass is used instead of getClass
        // because a constant with its own body is an instance of an anonymous subclass. For
        // example, with constants A, B and C, a stored 2 yields C. A stored ordinal that is
        // negative or at or past the constant count throws ArrayIndexOutOfBoundsException, and
        // reordering the constants changes what stored values mean.
        final int ordinal = getSharedPrefs(RWAppHelper.getInstance()).getInt(key, deflt.ordinal());
        return (T) ((Enum[]) deflt.getDeclaringClass().getEnumConstants())[ordinal];
    }

    // Reads an integer kept as a string preference, both key and default given as resources
    public static int readIntStringPref(final Context context, final int keyId, final int defaultId) {
        // Returns -1 rather than the default when the context is null, since resolving the default
        // resource needs a context.
        if (context == null) {
            return -1;
        }
        final String key = context.getResources().getString(keyId);
        final String deflt = context.getResources().getString(defaultId);
        // The value is stored as a string and parsed here, so a stored "30" gives 30 and a
        // non-numeric value throws NumberFormatException.
        return Integer.parseInt(getSharedPrefs(context).getString(key, deflt));
    }

    public static ServerAddress getServerAddress() {
        return getServerAddress(RWAppHelper.getInstance());
    }

    /**
     * Maps the server preference value to a scheme and host; only the custom case parses a stored
     * value, and only it can carry a port.
     */
    public static ServerAddress getServerAddress(final Context context) {
        final String pref = readStringPref(context, context.getString(ResourceIds.pref_server_key),
                context.getString(ResourceIds.pref_server_default));
        switch (pref) {
            case "custom": {
                final Uri uri = Uri.parse(readStringPref(context, context.getString(ResourceIds.pref_custom_server_key), ""));
                // A custom value with no scheme or no host, including an empty one, fails here
                // with a RuntimeException instead of producing a partial address.
                if (uri.getScheme() == null || uri.getHost() == null) {
                    throw new RuntimeException("Invalid custom host");
                }
                final ServerAddress server = new ServerAddress(uri.getScheme(), uri.getHost());
                server.port = uri.getPort();
                return server;
            }
            case "beta":
                return new ServerAddress("http", "beta.routes.example");
            case "dev1":
                return new ServerAddress("https", "dev1.routes.example");
            case "dev2":
                return new ServerAddress("https", "dev2.routes.example");
            case "prod1":
                return new ServerAddress("https", "prod1.routes.example");
            case "prod2":
                return new ServerAddress("https", "prod2.routes.example");
            // Any value not matched above, including the resource default if it matches no case,
            // gives the main https server.
            default:
                return new ServerAddress("https", "routes.example");
        }
    }

    /**
     * With a null context the default is returned and the file is not touched; the int and long
     * readers below work the same way.
     */
    public static String readStringPref(final Context context, final String key, final String deflt) {
        return context != null ? getSharedPrefs(context).getString(key, deflt) : deflt;
    }

    public static int readIntPref(final Context context, final String key, final int deflt) {
        return context != null ? getSharedPrefs(context).getInt(key, deflt) : deflt;
    }

    public static long readLongPref(final Context context, final String key, final long deflt) {
        return context != null ? getSharedPrefs(context).getLong(key, deflt) : deflt;
    }

    /**
     * Resolves the key from a string resource, then writes through the RWAppHelper context.
     */
    public static void writeStringPrefRes(final int keyId, final String value) {
        writeStringPrefApp(RWAppHelper.getInstance().getString(keyId), value);
    }

    /**
     * The writers do nothing when the context is null. apply() updates the in-memory preferences
     * at once and writes to disk in the background, so no failure is reported to the caller.
     */
    public static void writeIntPref(final Context context, final String key, final int value) {
        if (context == null) {
            return;
        }
        getSharedPrefs(context).edit().putInt(key, value).apply();
    }

    public static void writeLongPref(final Context context, final String key, final long value) {
        if (context == null) {
            return;
        }
        getSharedPrefs(context).edit().putLong(key, value).apply();
    }

    /**
     * Stores the enum by its ordinal, which is the form readEnumPrefApp reads back.
     */
    public static void writeEnumPref(final Context context, final String key, final Enum value) {
        writeIntPref(context, key, value.ordinal());
    }

    public static void writeStringPref(final Context context, final String key, final String value) {
        if (context == null) {
            return;
        }
        getSharedPrefs(context).edit().putString(key, value).apply();
    }

    public static void writeBooleanPref(final Context context, final String key, final boolean value) {
        if (context == null) {
            return;
        }
        getSharedPrefs(context).edit().putBoolean(key, value).apply();
    }

    public static void writeIntPrefApp(final String key, final int value) {
        writeIntPref(RWAppHelper.getInstance(), key, value);
    }

    public static void writeEnumPrefApp(final String key, final Enum value) {
        writeEnumPref(RWAppHelper.getInstance(), key, value);
    }

    public static void writeStringPrefApp(final String key, final String value) {
        writeStringPref(RWAppHelper.getInstance(), key, value);
    }

    public static void writeBooleanPrefApp(final String key, final boolean value) {
        writeBooleanPref(RWAppHelper.getInstance(), key, value);
    }

    /**
     * Result of getServerAddress: scheme and host are fixed at construction, and the
     * package-private constructor keeps creation within this package.
     */
    public static class ServerAddress {
        public final String scheme;
        public final String host;
        /**
         * Mutable and -1 until set; only the custom branch of getServerAddress assigns it, from
         * Uri.getPort.
         */
        public int port;

        ServerAddress(final String scheme, final String host) {
            this.scheme = scheme;
            this.host = host;
            port = -1;
        }
    }
}
