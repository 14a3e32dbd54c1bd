package com.dsi.ant;

import android.content.Context;
import android.content.pm.PackageManager;

/** Provides general information about the ANT system. */
public class AntService {

    /**
     * Gets the versionCode for the service.
     *
     * @param context   A context for this call.
     * @return          The versionCode of the service, or 0 if it is not installed.
     */
    public static int getServiceVersionCode (final Context context) {
        // Stays 0 when the service package is not installed.
        int serviceVersionCode = 0;
        try {
            serviceVersionCode = context.getPackageManager().getPackageInfo("com.dsi.ant.service.socket", 0).versionCode;
        }
        catch (final PackageManager.NameNotFoundException unexpectedException) {
            // Service package not found; the version code stays 0.
        }
        return serviceVersionCode;
    }

    /**
     * Components of the ANT software, each associated with a specific
     * integer value.  Unknown values map to INVALID.
     */
    public enum Component {
        INVALID(-1),
        CHANNEL_PROVIDER(1),
        ;

        /**
         * Cached once so create() does not clone the values() array on every call.
         */
        private static final Component[] ALL = values();

        private final int rawValue;

        Component (final int rawValue) {
            this.rawValue = rawValue;
        }

        private boolean matches (final int possibleRawValue) {
            return possibleRawValue == rawValue;
        }

        /**
         * Linear search that never returns null. For example, create(1) gives CHANNEL_PROVIDER,
         * and an unlisted value such as 7 gives INVALID.
         */
        public static Component create (final int possibleRawValue) {
            Component allowedRawValue = INVALID;
            for (int i = 0 ; i < ALL.length ; ++i) {
                if (ALL[i].matches(possibleRawValue)) {
                    allowedRawValue = ALL[i];
                    break;
                }
            }
            return allowedRawValue;
        }

        public int getRawValue () {
            return rawValue;
        }

    };

}
