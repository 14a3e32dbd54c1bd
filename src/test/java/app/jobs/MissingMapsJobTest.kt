package app.jobs

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import android.os.Bundle
import android.net.Uri
import app.database.TileCache
import app.provider.TilesContract
import app.resources2.AppUtils
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.activity.RWGPSDashActivity
import com.evdetor.mobile.fragments.maps.MapsTestHost
import com.evdetor.mobile.lib.model.TileStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import appserver.Hosts
import nl.snp.mobile.R
import org.junit.Test
import org.junit.runner.RunWith

/**
 * J74: when an earlier run left offline maps missing, the home screen asks to fetch them; agreeing runs
 * MissingMapsJob, which fetches the tiles still marked as missing from the tile host. With nothing left missing the
 * flag is cleared, so the question is not asked again. "Finish Later" stops the fetch and says where to learn more.
 */
@RunWith(RobolectricTestRunner::class)
class MissingMapsJobTest {
    /** An earlier run marked a tile to keep (its one-time keep-flag pass done) but could not fetch it. */
    private fun aTileLeftMissing() {
        val app = RuntimeEnvironment.getApplication()
        AppUtils.writeBooleanPref(app, "com.evdetor.mobile.settings.MISSING_MAPS", true)
        AppUtils.writeBooleanPref(app, "com.evdetor.mobile.settings.PERFORM_LEAK_FIX", false)
        app.contentResolver.call(TilesContract.contentUri, "increment", null,
            Bundle().apply { putParcelableArrayList("stubs", arrayListOf(TileStub(2104, 1461, 12, 0))) })
        MapsTestHost.online()
    }

    @Test
    fun missingMapsAreFetchedWhenTheRiderAgrees() {
        val key = "com.evdetor.mobile.settings.MISSING_MAPS"
        aTileLeftMissing()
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

    @Test
    fun finishLaterOffersTheMigrationHelp() {
        aTileLeftMissing()
        val server = AppHost.startServer()
        try {
            val activity = Robolectric.buildActivity(RWGPSDashActivity::class.java).setup().get()
            val fm = activity.supportFragmentManager
            val question = fm.findFragmentByTag("com.evdetor.mobile.activity.RWGPSDashActivity.MissingMaps") as DialogFragment
            MapsTestHost.waitUntil("the question") { question.dialog?.isShowing == true }
            // The tile host is slow: it answers no tile while this holds its lock, so the fetch is still running.
            synchronized(Hosts::class.java) {
                (question.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                AppHost.idle()
                val fetch = fm.findFragmentByTag("com.evdetor.mobile.activity.RWGPSDashActivity.DownloadMaps") as DialogFragment
                AppHost.tap(fetch.requireDialog().window!!.decorView, "Finish Later")
                AppHost.idle()
            }
            val canceled = fm.findFragmentByTag("com.evdetor.mobile.activity.RWGPSDashActivity.CancelWarn") as DialogFragment
            AppHost.tap(canceled.requireDialog().window!!.decorView, activity.getString(R.string.learn_more))
            AppHost.idle()
            assertEquals(Uri.parse("rwgpsx://evdetor.com/help/android-offline-migration"), shadowOf(activity).nextStartedActivity.data)
        } finally {
            MapsTestHost.stop(server)
        }
    }
}
