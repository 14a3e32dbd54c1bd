package app.follow

import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.api.ServerRule
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.activity.EditProfileActivity
import com.evdetor.mobile.activity.FragmentHostActivity
import com.evdetor.mobile.activity.UserDetailActivity
import com.evdetor.mobile.dialog_fragment.ReportUserDialogFragment
import com.evdetor.mobile.dialog_fragment.SimpleAlertDialogFragment
import com.evdetor.mobile.dialog_fragment.UserActionsDialogFragment
import com.evdetor.mobile.fragments.UserProfileFragment
import com.evdetor.mobile.fragments.UserProfileViewModel
import com.evdetor.mobile.lib.model.Follow
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * From the launcher's More tab, signed in as Ann: My profile shows her page, with Edit in its menu (J51, J12); Follows
 * lists Bob, who follows her, and his row opens his page, whose Follow button sends the follow to the server and whose
 * actions sheet reports him as spam, the app's ticket reaching /create_ticket.json (J53, J52); the user search's QR
 * button shows her code at the size of its view (J28).
 */
@RunWith(RobolectricTestRunner::class)
class FollowRequestsTest {
    @get:Rule val rule = ServerRule()

    /** Taps a row of the More tab; the row starts the host activity of its screen. */
    private fun openMoreRow(title: Int) = AppHost.openMoreRow(title, FragmentHostActivity::class.java)

    private fun texts(activity: android.app.Activity) = AppHost.texts(activity.window.decorView)

    @Test
    fun myProfileShowsMyPage() {
        rule.signIn()
        val page = openMoreRow(R.string.my_profile)
        rule.waitUntil { "Ann" in texts(page) }
        // Edit (J12) is behind the page's menu.
        shadowOf(page).clickMenuItem(R.id.edit_profile)
        assertEquals(EditProfileActivity::class.java.name, shadowOf(page).nextStartedActivity.component?.className)
        // A reload still in flight would answer into the next case's app.
        rule.waitUntil { model(page).loading.value == false }
    }

    @Test
    fun followersRowOpensTheUserToFollowAndReport() {
        val ann = rule.signIn()
        val store = rule.server.store()
        val bob = store.signUp("bob@example.org", "secret12", "Bob")
        store.add("follows", JsonObject().apply {
            addProperty("item_type", "User"); addProperty("item_id", ann.id.toString()); addProperty("level", "follow")
        }, bob.id)

        val follows = openMoreRow(R.string.follows)
        follows.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        rule.waitUntil { "Bob" in texts(follows) }
        val list = follows.findViewById<RecyclerView>(R.id.v_list)
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { "Bob" in AppHost.texts(it) }
        row.performClick()
        val link = shadowOf(follows).nextStartedActivity
        assertEquals(UserDetailActivity::class.java.name, follows.packageManager.resolveActivity(link, 0)!!.activityInfo.name)

        val page = Robolectric.buildActivity(UserDetailActivity::class.java, link).setup().get()
        // The page loads Bob on create and again on resume; the rider taps Follow once it has settled.
        rule.waitUntil { model(page).loading.value == false && page.findViewById<View>(R.id.v_action_button)?.visibility == View.VISIBLE }
        page.findViewById<View>(R.id.v_action_button).performClick()
        rule.waitUntil {
            store.list("follows").any { it.get("item_id").asString == bob.id.toString() && it.get("level").asString == "follow" }
        }

        // Report Bob as spam from the actions sheet: confirm, write the report; the server gets the app's ticket and the level.
        rule.waitUntil { page.findViewById<View>(R.id.v_follow_button).visibility == View.VISIBLE }
        page.findViewById<View>(R.id.v_follow_button).performClick()
        val sheet = page.shown<UserActionsDialogFragment>().requireView().findViewById<ViewGroup>(R.id.v_actions_container)
        (0 until sheet.childCount).map { sheet.getChildAt(it) }
            .first { page.getString(R.string.reportSpam) in AppHost.texts(it) }.performClick()
        (page.shown<SimpleAlertDialogFragment>().dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val report = page.shown<ReportUserDialogFragment>().requireView()
        report.findViewById<EditText>(R.id.v_report_text).setText("Ads in every comment")
        report.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.report, 0)
        rule.waitUntil {
            store.list("tickets").isNotEmpty() && store.list("follows").any { it.get("level").asString == "spam" }
        }
        assertEquals(1, store.list("tickets").size)
        // The page takes the report's answer: Bob is shown as reported.
        rule.waitUntil { model(page).user.value?.following?.level == Follow.Level.Spam }
    }

    private fun profile(fm: FragmentManager): UserProfileFragment? =
        fm.fragments.firstNotNullOfOrNull { it as? UserProfileFragment ?: profile(it.childFragmentManager) }

    private fun model(page: FragmentActivity) = ViewModelProvider(profile(page.supportFragmentManager)!!)[UserProfileViewModel::class.java]

    private fun all(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }

    /** Waits until a dialog of type [T] shows, among the activity's fragments and theirs. */
    private inline fun <reified T : DialogFragment> FragmentActivity.shown(): T {
        rule.waitUntil { all(supportFragmentManager).any { it is T && it.dialog?.isShowing == true } }
        return all(supportFragmentManager).filterIsInstance<T>().first()
    }

    @Test
    fun userSearchShowsMyCodeAtItsViewSize() {
        rule.signIn()
        val follows = openMoreRow(R.string.follows)
        shadowOf(follows).clickMenuItem(R.id.action_search)
        AppHost.idle()
        follows.findViewById<View>(R.id.show_code).performClick()
        val share = Robolectric.buildActivity(FragmentHostActivity::class.java, shadowOf(follows).nextStartedActivity).setup().get()
        val qr = share.findViewById<ImageView>(R.id.qr)
        rule.waitUntil { qr.drawable != null }
        val code = (qr.drawable as BitmapDrawable).bitmap
        assertEquals(minOf(qr.width, qr.height), code.width)
        assertTrue("${code.width} px", code.width >= 200)
    }
}
