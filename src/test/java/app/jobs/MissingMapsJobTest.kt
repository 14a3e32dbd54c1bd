package app.jobs

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.resources2.AppUtils
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.activity.RWGPSDashActivity
import com.evdetor.mobile.fragments.maps.MapsTestHost
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith

/**
 * J74: when an earlier run left offline maps missing, the home screen asks to fetch them; agreeing runs
 * MissingMapsJob, which re-marks the tiles of the routes kept on the phone and fetches the missing ones. With nothing
 * left missing the flag is cleared, so the question is not asked again.
 */
@RunWith(RobolectricTestRunner::class)
class MissingMapsJobTest {
    @Test
    fun missingMapsAreFetchedWhenTheRiderAgrees() {
        val key = "com.evdetor.mobile.settings.MISSING_MAPS"
        AppUtils.writeBooleanPref(RuntimeEnvironment.getApplication(), key, true)
        MapsTestHost.online()
        val server = AppHost.startServer()
        try {
            val activity = Robolectric.buildActivity(RWGPSDashActivity::class.java).setup().get()
            val question = activity.supportFragmentManager.findFragmentByTag("com.evdetor.mobile.activity.RWGPSDashActivity.MissingMaps") as DialogFragment
            MapsTestHost.waitUntil("the question") { question.dialog?.isShowing == true }
            (question.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

            MapsTestHost.waitUntil("the missing maps fetched") { !AppUtils.getBooleanPref(key, true) }
        } finally {
            MapsTestHost.stop(server)
        }
    }
}
