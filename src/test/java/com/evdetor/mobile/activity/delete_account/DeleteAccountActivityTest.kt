/*
 * Runs the account-deletion flow under Robolectric against the test server. It signs in, picks the
 * delete row in Settings and builds the delete screen from the intent Settings started. It then
 * confirms the dialog and checks both the server and the local account state.
 */
package com.evdetor.mobile.activity.delete_account

import android.content.DialogInterface
import android.preference.Preference
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.api.ServerRule
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.activity.SettingsActivity
import nl.snp.mobile.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.evdetor.mobile.lib.model.Account

/** J14: from the launcher, More › Settings › Delete account; confirming the deletion removes the account on the server
 *  and logs out. */
@RunWith(RobolectricTestRunner::class)
@Suppress("DEPRECATION")
class DeleteAccountActivityTest {
    @get:Rule val rule = ServerRule()

    @Test
    fun confirmedDeletionRemovesAccount() {
        rule.signIn()
        val settings = AppHost.openMoreRow(R.string.settings, SettingsActivity::class.java)
        val rows = settings.listView
        // Looks up the row by its preference key rather than by position; first throws if no row
        // has the key "pref_delete_account".
        rows.performItemClick(null, (0 until rows.adapter.count).first { (rows.adapter.getItem(it) as Preference).key == "pref_delete_account" }, 0)
        val activity = Robolectric.buildActivity(DeleteAccountActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()

        activity.findViewById<View>(R.id.delete).performClick()
        val tag = "app.actions.misc.DeleteAccountAction.confirm"
        // The confirmation dialog fragment appears after the click is handled, so the test waits
        // for its tag before reading it.
        rule.waitUntil { activity.supportFragmentManager.findFragmentByTag(tag) != null }
        val confirm = activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment
        (confirm.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        rule.waitUntil { !Account.get().hasAccount }

        // A null from logIn means the server no longer accepts these credentials.
        assertNull(rule.server.store().logIn("ann@example.org", "secret12"))
        assertFalse(Account.get().hasAccount)
    }
}
