/*
 * Seeds the rule's server store with a goal owned by a second account and two trips of the
 * signed-in one, then opens the goal by deep link, which must resolve to ViewGoalActivity. Joining
 * through the confirm dialog should make the signed-in account the single participant. Tapping its
 * row starts an intent, run as GoalParticipantRidesActivity, that should list both trips. Removing
 * Morning through its popup menu should leave one row and put Morning's id in the participant's
 * excluded_trip_ids.
 */
package goal.requests

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import app.api.ServerRule
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.activity.goals.GoalParticipantRidesActivity
import com.evdetor.mobile.activity.goals.ViewGoalActivity
import com.google.gson.JsonObject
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * Goals (J57) from the goal page (rwgps://app/goals/<id>): Join reloads the page with me among the participants; my
 * row opens the rides that count, and "Remove from goal" on one of them takes it out on the server.
 */
@RunWith(RobolectricTestRunner::class)
class GoalRequestsTest {
    /**
     * JUnit 4 sees rules only on public members, hence the getter target.
     */
    @get:Rule val rule = ServerRule()

    @Test
    fun joinOpenMyRidesAndRemoveOne() {
        val ann = rule.signIn()
        val bob = rule.server.store().signUp("bob@example.org", "secret12", "Bob")
        val goal = rule.server.store().add("goals", JsonObject().apply { addProperty("name", "Ride 500 km") }, bob.id)
        // Both trips share distance and departure time, so only their names tell the rows apart.
        fun trip(name: String) = rule.server.store().add("trips", JsonObject().apply {
            addProperty("name", name); addProperty("distance", 20000.0); addProperty("departed_at", "2026-03-02T08:00:00Z")
        }, ann.id)
        val morning = trip("Morning")
        trip("Evening")

        val app = RuntimeEnvironment.getApplication()
        // setPackage keeps resolution inside this app.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("rwgps://app/goals/" + goal.get("id").asString)).setPackage(app.packageName)
        assertEquals(ViewGoalActivity::class.java.name, app.packageManager.resolveActivity(link, 0)?.activityInfo?.name)
        val page = Robolectric.buildActivity(ViewGoalActivity::class.java, link).setup().get()
        val participants = page.findViewById<ListView>(R.id.v_goal_participants)
        // Participants may load after setup returns, so the adapter is awaited first.
        rule.waitUntil { participants.adapter != null }
        assertEquals(0, participants.adapter.count)

        page.findViewById<View>(R.id.v_goal_join).performClick()
        rule.waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        rule.waitUntil { participants.adapter.count == 1 }
        val row = participants.adapter.getView(0, null, participants)
        assertTrue(AppHost.texts(row).contains("Ann"))

        participants.performItemClick(row, 0, 0)
        // Robolectric only records the started intent, so the rides screen is built from it by
        // hand.
        val ridesIntent = shadowOf(page).nextStartedActivity
        val rides = Robolectric.buildActivity(GoalParticipantRidesActivity::class.java, ridesIntent).setup().get()
        val list = rides.findViewById<ListView>(R.id.list)
        rule.waitUntil { (list.adapter?.count ?: 0) == 2 }
        // single fails unless exactly one of the two rows names Morning, and no row order is
        // assumed.
        val position = (0 until 2).single { AppHost.texts(list.adapter.getView(it, null, list)).contains("Morning") }
        list.adapter.getView(position, null, list).findViewById<View>(R.id.menu).performClick()
        AppHost.idle()
        // The ride's menu is a popup window holding the actions' list.
        fun View.menuList(): ListView? = this as? ListView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).menuList() } }
        // Walks every view in the rides window manager, depth first, for a ListView whose first
        // item is a MenuItem; firstNotNullOf throws if none has one.
        val menu = Shadow.extract<ShadowWindowManagerImpl>(rides.windowManager).views.firstNotNullOf { it.menuList()?.takeIf { l -> l.adapter?.getItem(0) is MenuItem } }
        // Matched by the string resource, not by position; exactly one entry may carry that title.
        val remove = (0 until menu.adapter.count).single { (menu.adapter.getItem(it) as MenuItem).title == app.getString(R.string.remove_from_goal) }
        menu.performItemClick(menu.adapter.getView(remove, null, menu), remove, 0)
        rule.waitUntil { list.adapter.count == 1 }
        // Exactly one participant record must exist, and ids are compared as strings.
        val participant = rule.server.store().list("goal_participants").single()
        assertTrue(participant.getAsJsonArray("excluded_trip_ids").any { it.asString == morning.get("id").asString })
    }
}
