package location;

import android.location.Location;

import java.util.Objects;

final class LocationUtils {
    /**
     * Ranks a new fix against the current best: age decides first, then accuracy, then provider. A
     * null current best always loses.
     */
    static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            // A new location is always better than no location.
            return true;
        }

        // Check whether the new location fix is newer or older.
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > 120000L;
        boolean isSignificantlyOlder = timeDelta < -120000L;
        boolean isNewer = timeDelta > 0L;

        // If it's been more than two minutes, use the new location.
        if (isSignificantlyNewer) {
            return true;
        }

        // If the new location is more than two minutes older, it must be worse.
        if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // A fix up to 200 m worse is still accepted when it is newer and from the same provider.
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider.
        boolean isFromSameProvider = providersEqual(location.getProvider(),
                currentBestLocation.getProvider());

        // Determine location quality using new location information.
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /**
     * Null-tolerant comparison: two null providers count as equal.
     */
    private static boolean providersEqual(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Returns its argument so it can be used inline. It throws NullPointerException with the
     * message when the argument is null.
     */
    static <T> T requireNonNull(T object, String message) {
        Objects.requireNonNull(object, message);
        return object;
    }

    /**
     * Only ClassNotFoundException maps to false. Class.forName also initializes the class, and
     * linkage errors propagate.
     */
    static boolean isClassPresent(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }
}
