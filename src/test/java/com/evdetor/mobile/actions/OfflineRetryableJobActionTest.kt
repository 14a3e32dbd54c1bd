/*
 * Runs a follow through offline mode end to end, against a signed-in server with a second user to
 * follow. The order matters. The offline preference is written before the launcher is built. The
 * test then waits until isOffline reports it, so the action starts in offline mode. The prompt is
 * looked for only among dialog fragments whose dialog is showing. The server store is polled
 * rather than read once, because the follow reaches it only some time after the click. The finally
 * block stops the server even when an assertion fails.
 */
package com.evdetor.mobile.actions

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.resources2.AppUtils
import app.user.action.FollowUserAction
import base.AppDispatchers
import com.evdetor.mobile.activity.RWGPSDashActivity
import com.evdetor.mobile.fragments.maps.MapsTestHost
import com.evdetor.mobile.lib.model.UserData
import com.evdetor.mobile.lib.model.users.RWUser
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * J49: in offline mode, following a user asks first to go online ("Go online"); agreeing clears offline mode and the
 * follow then reaches the server.
 */
@RunWith(RobolectricTestRunner::class)
class OfflineRetryableJobActionTest {
    @Test
    fun followWhileOfflineAsksToGoOnlineThenSendsIt() {
        val server = MapsTestHost.startSignedIn()
        try {
            val bob = server.store().signUp("bob@example.org", "secret12", "Bob")
            val app = AppDispatchers.instance
            // Writing this preference is what turns offline mode on. The wait below checks that
            // the app has picked it up before the action starts.
            AppUtils.writeBooleanPref(app, app.getString(R.string.pref_offline_key), true)
            val activity = Robolectric.buildActivity(RWGPSDashActivity::class.java).setup().get()
            MapsTestHost.waitUntil("offline mode") { app.isOffline() }

            FollowUserAction(activity.getActionHost(), RWUser(UserData(bob.id.toString(), name = "Bob"))).start()
            var prompt: DialogFragment? = null
            MapsTestHost.waitUntil("the go-online prompt") {
                // Any DialogFragment whose dialog is showing counts, and the first one found is
                // taken.
                prompt = activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().firstOrNull { it.dialog?.isShowing == true }
                prompt != null
            }
            val dialog = prompt!!.dialog as AlertDialog
            assertEquals(app.getString(R.string.go_online), dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

            // Exactly one follow record is expected, so the wait times out if the follow never
            // arrives or is sent twice.
            MapsTestHost.waitUntil("the follow on the server") { server.store().list("follows").size == 1 }
            assertFalse(app.isOffline())
            assertEquals(bob.id.toString(), server.store().list("follows").single().get("item_id").asString)
        } finally {
            MapsTestHost.stop(server)
        }
    }
}
