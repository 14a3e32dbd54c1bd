package antdevice;

import android.content.Context;

/**
 * Search settings for ANT+ access requests.
 */
public final class AntDeviceHelper {

    /** 0 turns the plugin's proximity search off: any sensor of the type in range is accepted. */
    private static final int SEARCH_PROXIMITY_OFF = 0;

    private AntDeviceHelper() {
    }

    /** The proximity threshold (signal bin 1..10, or 0 for none) passed to requestAccess. */
    public static int getSearchProximityThreshold(Context context) {
        return SEARCH_PROXIMITY_OFF;
    }
}
