package com.evdetor.mobile.activity

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import app.api.ServerRule
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.dialog_fragment.UserActionsDialogFragment
import com.evdetor.mobile.fragments.maps.MapsTestHost
import com.evdetor.mobile.fragments.troutes.LibraryFragment
import com.evdetor.mobile.fragments.troutes.LibraryHost
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * J22: a tap on a route in Library › Routes opens its page (the VIEW link the manifest resolves), which shows the route;
 * J26: Like in the page's comments/like row reaches the server; J25: that row counts the route's comments from the
 * server, and Comments opens the route's comments page (the in-app web page on the server), and the page menu's Help
 * opens the help page on the server.
 */
@RunWith(RobolectricTestRunner::class)
class TrouteShowActivityTest {
    @get:Rule val rule = ServerRule()

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun listTapOpensThePageWhereLikeAndCommentsWork() {
        val ann = rule.signIn()
        val bob = rule.server.store().signUp("bob@example.org", "secret12", "Bob")
        val route = JsonObject().apply { addProperty("name", "Coast loop"); addProperty("distance", 42000.0) }
        val id = rule.server.store().add("routes", route, ann.id).get("id").asString
        // As the server keeps a route its user created: the route, and its relation to the user (routes/sync_related).
        rule.server.store().add("related_routes", JsonObject().apply { addProperty("route_id", id.toLong()); addProperty("action", "created") }, ann.id)
        rule.server.store().add("comments", JsonObject().apply {
            addProperty("comment", "Great climb"); addProperty("parent_type", "route"); addProperty("parent_id", id)
        }, bob.id)

        LibraryHost.bindSyncServices()
        val (dash, library) = LibraryHost.openLibrary()
        library.requireView().findViewById<TabLayout>(R.id.tabs).getTabAt(LibraryFragment.Tabs.ROUTES.ordinal)!!.select()
        AppHost.idle()
        val list = library.childFragmentManager.findFragmentById(R.id.v_fragment_content)!!.requireView().findViewById<ListView>(R.id.v_list)
        MapsTestHost.waitUntil("my route in the list") { LibraryHost.runStartedSyncs(); (list.adapter?.count ?: 0) > 0 }
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        list.performItemClick(list.getChildAt(0), 0, list.adapter.getItemId(0))
        val open = shadowOf(dash).nextStartedActivity
        assertEquals(TrouteShowActivity::class.java.name, dash.packageManager.resolveActivity(open, 0)!!.activityInfo.name)

        val page = Robolectric.buildActivity(TrouteShowActivity::class.java, open).setup().visible().get()
        val like = page.getString(R.string.action_like)
        rule.waitUntil { "Coast loop" in AppHost.texts(page.window.decorView) && like in AppHost.texts(page.window.decorView) }
        val row = views(page.window.decorView).filterIsInstance<ViewGroup>()
            .first { it.id == R.id.v_menu_items && (0 until it.childCount).any { i -> like in AppHost.texts(it.getChildAt(i)) } }
        val (comments, likeRow) = row.getChildAt(0) to row.getChildAt(1)
        assertEquals("1", comments.findViewById<TextView>(R.id.v_label).text.toString())

        likeRow.performClick()
        rule.waitUntil { rule.server.store().list("likes").any { it.get("item_id").asString == id } }

        comments.performClick()
        // The comments link opens, as the manifest routes it, the in-app web page of the route's comments on the server.
        assertEquals("${rule.server.baseUrl()}/app_home_comments?parent_type=route&parent_id=$id", webPageOf(page))

        // The route menu's Help opens the help page on the server.
        page.findViewById<View>(R.id.button_menu).performClick()
        var menu: UserActionsDialogFragment? = null
        rule.waitUntil { (page.supportFragmentManager.findFragmentByTag("UserActionsDialogFragment") as? UserActionsDialogFragment)?.also { menu = it }?.view != null }
        AppHost.tap(menu!!.requireView(), page.getString(R.string.help))
        assertEquals("${rule.server.baseUrl()}/app_help", webPageOf(page))
    }

    /** The URL the WebView loads in the screen the page's next started intent resolves to (WebviewActivity). */
    private fun webPageOf(page: TrouteShowActivity): String? {
        var open: Intent? = null
        rule.waitUntil { shadowOf(page).nextStartedActivity?.also { open = it } != null }
        assertEquals(WebviewActivity::class.java.name, page.packageManager.resolveActivity(open!!, 0)?.activityInfo?.name)
        val web = Robolectric.buildActivity(WebviewActivity::class.java, open).setup().get()
        return shadowOf(web.findViewById<WebView>(R.id.web_view)).lastLoadedUrl
    }
}
