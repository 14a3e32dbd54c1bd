/*
 * Follows the club deep links through the manifest to their screens and checks each one against
 * the rule's server store. A second user owns one route and two clubs that both list it; the
 * signed-in user is a member of the first club only. The list of my clubs shows just that club,
 * and its row opens a web page for it. A join link with the wrong code leaves the second club's
 * route list empty and its membership unchanged, while the right code lists the route, shows a
 * toast and adds the member. open and names are the shared steps: resolve and build a screen, then
 * read its list.
 */
package clubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.widget.ListView
import app.api.ServerRule
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.activity.OrgRoutesActivity
import com.evdetor.mobile.activity.RouteListActivity
import com.evdetor.mobile.activity.WebviewActivity
import com.evdetor.mobile.activity.container.MyOrgsActivity
import com.evdetor.mobile.core.async.AsyncJobExecutor
import com.evdetor.mobile.fragments.troutes.ClubRouteListFragment
import com.evdetor.mobile.lib.model.Club
import com.evdetor.mobile.lib.model.troutes.Troute
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Clubs (J60) from their links: rwgps://app/clubs lists my clubs (/users/<id>/clubs.json) and a row opens the club's
 * page from the server; an invitation (rwgps://app/clubs/<id>/join?join_code=) with a wrong code is refused, with the
 * right one it shows the club's routes and makes me a member; rwgps://app/clubs/<id>/routes shows the club's routes feed.
 */
@RunWith(RobolectricTestRunner::class)
class ClubRequestsTest {
    @get:Rule val rule = ServerRule()
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Fails early if the manifest does not route the link to the expected activity, then builds
     * that activity from the same intent; setPackage limits resolution to this app.
     */
    private fun <T : Activity> open(uri: String, cls: Class<T>): T {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(app.packageName)
        assertEquals(cls.name, app.packageManager.resolveActivity(link, 0)?.activityInfo?.name)
        return Robolectric.buildActivity(cls, link).setup().get()
    }

    /**
     * Waits for the list to fill, so an empty list times out instead of returning nothing. Each
     * row is read as a route, otherwise as a club, and a row of any other kind throws.
     */
    private fun names(list: ListView): List<String?> {
        rule.waitUntil { (list.adapter?.count ?: 0) > 0 }
        return (0 until list.adapter.count).map { (list.adapter.getItem(it) as? Troute)?.name ?: (list.adapter.getItem(it) as Club).name }
    }

    @Test
    fun myClubsClubPageAndClubRoutes() {
        val ann = rule.signIn()
        val bob = rule.server.store().signUp("bob@example.org", "secret12", "Bob")
        val route = rule.server.store().add("routes", JsonObject().apply { addProperty("name", "Harbour loop"); addProperty("visibility", 0) }, bob.id)
        // Each club has one member and the one route. The second user owns every club, so
        // membership comes only from member_ids.
        fun club(name: String, memberId: Long, inviteCode: String) = rule.server.store().add("clubs", JsonObject().apply {
            addProperty("name", name); addProperty("invite_code", inviteCode)
            add("member_ids", JsonArray().apply { add(memberId) })
            add("route_ids", JsonArray().apply { add(route.get("id")) })
        }, bob.id).get("id").asString
        val hill = club("Hill climbers", ann.id, "h1ll")
        val night = club("Night riders", bob.id, "n1ght")

        val mine = open("rwgps://app/clubs", MyOrgsActivity::class.java)
        val clubs = mine.findViewById<ListView>(R.id.list)
        // Only the club whose member_ids hold the signed-in user appears.
        assertEquals(listOf("Hill climbers"), names(clubs))
        clubs.performItemClick(clubs.adapter.getView(0, null, clubs), 0, 0)
        val page = shadowOf(mine).nextStartedActivity.setPackage(app.packageName)
        assertEquals(WebviewActivity::class.java.name, app.packageManager.resolveActivity(page, 0)?.activityInfo?.name)
        val web = Robolectric.buildActivity(WebviewActivity::class.java, page).setup().get()
        // The page URL is the server's base URL plus /organizations/<id>/app_home for the clicked
        // club.
        assertEquals("${rule.server.baseUrl()}/organizations/$hill/app_home", shadowOf(web.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)

        // Reads the store afresh on each call, so it reflects a join made by the app.
        fun member() = rule.server.store().get("clubs", night).getAsJsonArray("member_ids").any { it.asLong == ann.id }
        // A wrong join code is refused: no "joined" toast, no routes, no membership.
        val refused = open("rwgps://app/clubs/$night/join?join_code=wrong", OrgRoutesActivity::class.java)
        // names() would time out on the empty refused list, so the test waits for the route-list
        // job to finish instead, then drains the main looper.
        rule.waitUntil { !AsyncJobExecutor.getInstance().hasPendingJob(ClubRouteListFragment::class.java.name) }
        AppHost.idle()
        // No toast of any kind has been shown yet.
        assertNull(ShadowToast.getLatestToast())
        assertEquals(0, refused.findViewById<ListView>(R.id.list).adapter.count)
        assertFalse(member())

        val invited = open("rwgps://app/clubs/$night/join?join_code=n1ght", OrgRoutesActivity::class.java)
        assertEquals(listOf("Harbour loop"), names(invited.findViewById(R.id.list)))
        // The latest toast is the joined message, which appears only for the right code.
        assertEquals(app.getString(R.string.club_joined), ShadowToast.getTextOfLatestToast())
        assertTrue(member())

        // The first club's routes link opens the route list screen, which shows the same route.
        val feed = open("rwgps://app/clubs/$hill/routes", RouteListActivity::class.java)
        assertEquals(listOf("Harbour loop"), names(feed.findViewById(R.id.list)))
    }
}
