/*
 * Checks that writing the offline preference through the app's preference helper turns the
 * app-wide offline flag on and then off again.
 */
package base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.main.RWAppHelper;
import app.resources2.AppUtils;
import nl.snp.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppDispatchersTest {
    /** The offline preference, as Settings and the offline dialog write it, switches the offline mode that jobs read. */
    @Test
    public void offlinePreferenceSwitchesOfflineMode() {
        AppDispatchers app = AppDispatchers.getInstance();
        String key = app.getString(R.string.pref_offline_key);
        AppUtils.writeBooleanPref(app, key, true);
        // The main looper is drained before each check, so any change handling posted to the main
        // thread has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(RWAppHelper.Companion.isOffline());

        // Writing false afterwards shows that the flag follows the preference both ways and does
        // not stay on once set.
        AppUtils.writeBooleanPref(app, key, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(RWAppHelper.Companion.isOffline());
    }
}
