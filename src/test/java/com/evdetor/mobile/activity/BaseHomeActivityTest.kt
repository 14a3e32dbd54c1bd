package com.evdetor.mobile.activity

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.api.ServerRule
import app.resources2.AppUtils
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.fragments.troutes.LibraryHost
import com.google.gson.JsonObject
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** Home prompts (J05): the server's message and the password reset nag show on the home screen; the hidden tab
 *  sequence opens the server chooser, which stores the chosen server; a /set_server link, once the user confirms it,
 *  points the app at the given server and logs out; after an update, what's new lists the new version's changes. */
@RunWith(RobolectricTestRunner::class)
class BaseHomeActivityTest {
    @get:Rule val rule = ServerRule()

    @Test
    fun serverMessageChooserAndSetServerLink() {
        val ann = rule.signIn()
        rule.server.store().add("server_dialogs", JsonObject().apply {
            addProperty("title", "Maintenance")
            addProperty("body", "Down at noon")
        }, ann.id)
        ann.profile.addProperty("needs_password_reset", true)
        val home = Robolectric.buildActivity(RWGPSDashActivity::class.java).setup()
        val dash = home.get()
        val fm = dash.supportFragmentManager
        rule.waitUntil { fm.findFragmentByTag("com.evdetor.mobile.activity.RWGPSDashActivity.ServerDialog") != null }
        val message = fm.findFragmentByTag("com.evdetor.mobile.activity.RWGPSDashActivity.ServerDialog") as DialogFragment
        assertTrue(AppHost.texts(message.requireDialog().window!!.decorView).contains("Down at noon"))
        message.dismiss()
        // The refreshed account asks for a new password: the nag shows when the user comes back to the home screen.
        home.pause().resume()
        AppHost.idle()
        assertTrue(fm.findFragmentByTag("com.evdetor.mobile.activity.RWGPSDashActivity.PasswordReset") != null)

        LibraryHost.bindSyncServices()
        listOf(R.id.more, R.id.explore, R.id.more, R.id.library, R.id.explore).forEach { dash.findViewById<View>(it).performClick(); AppHost.idle() }
        val chooser = (fm.findFragmentByTag("ChooseServerDialog") as DialogFragment).requireDialog()
        chooser.findViewById<View>(R.id.v_beta).performClick()
        chooser.findViewById<View>(R.id.v_ok).performClick()
        assertEquals("http://beta.routes.example", AppUtils.getServerOrigin())

        val link = Intent(Intent.ACTION_VIEW, Uri.parse("rwgps://app/set_server").buildUpon()
            .appendQueryParameter("server", rule.server.baseUrl()).build()).setPackage(dash.packageName)
        assertEquals(RWGPSDashActivity::class.java.name, dash.packageManager.resolveActivity(link, 0)?.activityInfo?.name)
        val linked = Robolectric.buildActivity(RWGPSDashActivity::class.java, link).setup().get()
        // The server changes only once the user confirms it.
        assertEquals("http://beta.routes.example", AppUtils.getServerOrigin())
        val confirm = linked.supportFragmentManager.findFragmentByTag("com.evdetor.mobile.activity.RWGPSDashActivity.SetServer") as DialogFragment
        assertTrue(AppHost.texts(confirm.requireDialog().window!!.decorView).contains("Set server to " + rule.server.baseUrl() + "?"))
        (confirm.requireDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.idle()
        assertEquals(rule.server.baseUrl(), AppUtils.getServerOrigin())
        assertEquals("Server set to " + rule.server.baseUrl(), ShadowToast.getTextOfLatestToast())
        assertFalse(Account.get().hasAccount)
    }

    @Test
    fun whatsNewAfterAnUpdate() {
        // The version the phone had before (the manifest's versionCode is 2).
        AppUtils.writeIntPref(RuntimeEnvironment.getApplication(), "com.evdetor.mobile.settings.LAST_VERSION_NEW", 1)
        val dash = Robolectric.buildActivity(RWGPSDashActivity::class.java).setup().get()
        AppHost.idle()
        val whatsNew = dash.supportFragmentManager.findFragmentByTag("WhatsNew") as DialogFragment
        val texts = AppHost.texts(whatsNew.requireDialog().window!!.decorView)
        assertTrue(texts.toString(), texts.any { it.startsWith("2.0\n") })
    }
}
