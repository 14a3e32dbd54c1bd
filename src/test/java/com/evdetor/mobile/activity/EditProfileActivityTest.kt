/*
 * Covers the profile editor through two entries: the More tab's profile row, and an
 * account-settings link. The first test signs one user in and registers a second, so the second
 * user's e-mail is taken. It walks from the drawer row to the profile page and its menu. It then
 * saves twice: once with the taken address to get the server's field error, then with the user's
 * own address and a new name. The second test makes the content resolver throw for the profile
 * photo's http address, and checks that the editor still opens and shows the e-mail.
 */
package com.evdetor.mobile.activity

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RadioGroup
import app.api.ServerRule
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.model.DrawerItem
import com.evdetor.mobile.views.DrawerItemsView
import com.evdetor.mobile.views.FormFieldView
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import java.io.FileNotFoundException

/** J12: More › My profile › Edit profile; an e-mail the server refuses shows its field error, an edited name is saved. */
@RunWith(RobolectricTestRunner::class)
class EditProfileActivityTest {
    @get:Rule val rule = ServerRule()

    @Test
    fun showsTheServersFieldErrorAndSavesTheName() {
        val ann = rule.signIn()
        rule.server.store().signUp("bob@example.org", "secret12", "Bob")
        val dash = Robolectric.buildActivity(RWGPSDashActivity::class.java).setup().get()
        dash.findViewById<RadioGroup>(R.id.bottom_navigation).check(R.id.more)
        AppHost.idle()
        // Rows are matched by the DrawerItem in each child's tag, so the click finds the My
        // profile row wherever it sits.
        val rows = dash.findViewById<DrawerItemsView>(R.id.menu_items)
        (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { (it.tag as DrawerItem).title == dash.getString(R.string.my_profile) }.performClick()
        val profile = Robolectric.buildActivity(FragmentHostActivity::class.java, shadowOf(dash).nextStartedActivity).setup().get()
        // The menu items become visible only after the profile page has loaded, so the wait polls
        // for edit_profile.
        rule.waitUntil { shadowOf(profile).optionsMenu?.findItem(R.id.edit_profile)?.isVisible == true }
        // The page's own Edit profile item (user_edit) opens the account settings link, which resolves here too.
        assertTrue(shadowOf(profile).optionsMenu.findItem(R.id.user_edit).isVisible)
        shadowOf(profile).clickMenuItem(R.id.user_edit)
        // This only checks that the user_edit intent resolves to EditProfileActivity; that intent
        // is not launched.
        assertEquals(EditProfileActivity::class.java.name, profile.packageManager.resolveActivity(shadowOf(profile).nextStartedActivity, 0)?.activityInfo?.name)
        shadowOf(profile).clickMenuItem(R.id.edit_profile)
        val activity = Robolectric.buildActivity(EditProfileActivity::class.java, shadowOf(profile).nextStartedActivity).setup().get()

        val email = activity.findViewById<FormFieldView>(R.id.email)
        // An address already registered to the other user makes the server answer with a field
        // error instead of saving.
        email.input.setText("bob@example.org")
        activity.onOptionsItemSelected(RoboMenuItem(R.id.save))
        rule.waitUntil { email.error != null }
        assertTrue(AppHost.texts(email).contains("has already been taken"))

        // Restoring the user's own address removes the conflict, so the second save can succeed
        // and finish the activity.
        email.input.setText("ann@example.org")
        activity.findViewById<FormFieldView>(R.id.displayName).input.setText("Annie")
        activity.onOptionsItemSelected(RoboMenuItem(R.id.save))
        rule.waitUntil { activity.isFinishing }
        // The name is read back from the server's stored profile, which shows that the save
        // reached the server.
        assertEquals("Annie", ann.profile.get("display_name").asString)
    }

    @Test
    fun opensWithAPlainHttpPhoto() {
        rule.signIn()
        // Ann's photo is the server's default, at the stand-in's http address. A device's content resolver has no
        // provider for http and throws, as here; Robolectric's own would hand back a stream that fails on read.
        val photo = Uri.parse(Account.get().photoUrl)
        assertEquals("http", photo.scheme)
        val app = RuntimeEnvironment.getApplication()
        // Every read of the photo URI throws FileNotFoundException, so the editor has to open with
        // an unreadable photo.
        shadowOf(app.contentResolver).registerInputStreamSupplier(photo) { throw FileNotFoundException("No content provider: $photo") }

        val link = Intent(Intent.ACTION_VIEW, Uri.parse("sampleapp://app.example/settings/account")).setPackage(app.packageName)
        val activity = Robolectric.buildActivity(EditProfileActivity::class.java, link).setup().get()
        assertTrue(AppHost.texts(activity.findViewById(R.id.email)).contains("ann@example.org"))
    }
}
