package app.jobs

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import android.os.Bundle
import app.database.TileCache
import app.provider.TilesContract
import app.resources2.AppUtils
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.activity.RWGPSDashActivity
import com.evdetor.mobile.fragments.maps.MapsTestHost
import com.evdetor.mobile.lib.model.TileStub
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith

/**
 * J74: when an earlier run left offline maps missing, the home screen asks to fetch them; agreeing runs
 * MissingMapsJob, which fetches the tiles still marked as missing from the tile host. With nothing left missing the
 * flag is cleared, so the question is not asked again.
 */
@RunWith(RobolectricTestRunner::class)
class MissingMapsJobTest {
    @Test
    fun missingMapsAreFetchedWhenTheRiderAgrees() {
        val key = "com.evdetor.mobile.settings.MISSING_MAPS"
        val app = RuntimeEnvironment.getApplication()
        AppUtils.writeBooleanPref(app, key, true)
        // An earlier run marked a tile to keep (its one-time keep-flag pass done) but could not fetch it.
        AppUtils.writeBooleanPref(app, "com.evdetor.mobile.settings.PERFORM_LEAK_FIX", false)
        app.contentResolver.call(TilesContract.contentUri, "increment", null,
            Bundle().apply { putParcelableArrayList("stubs", arrayListOf(TileStub(2104, 1461, 12, 0))) })
        MapsTestHost.online()
        val server = AppHost.startServer()
        try {
            val activity = Robolectric.buildActivity(RWGPSDashActivity::class.java).setup().get()
            val question = activity.supportFragmentManager.findFragmentByTag("com.evdetor.mobile.activity.RWGPSDashActivity.MissingMaps") as DialogFragment
            MapsTestHost.waitUntil("the question") { question.dialog?.isShowing == true }
            (question.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

            MapsTestHost.waitUntil("the missing maps fetched") { !AppUtils.getBooleanPref(key, true) }
            assertTrue(TileCache.exists(TileStub(2104, 1461, 12, 0)))
        } finally {
            MapsTestHost.stop(server)
        }
    }
}
