package com.evdetor.mobile.activity

import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import api.PasswordLoginRequest
import app.api.ServerRule
import app.main.RWAppHelper
import app.troute.actions.LikeTrouteAction
import app.troute.actions.PinTroute
import app.troute.actions.ShowTrouteCommentsAction
import com.evdetor.mobile.AppHost
import app.ui.Outcome
import com.evdetor.mobile.fragments.troutes.TrouteSectionsProvider
import com.evdetor.mobile.managers.TrouteActionMenu
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * J22: a route stored on the server opens on the route page from its rwgps://app/routes/<id> link;
 * J26: liking it (the page's social actions) and pinning it (the route menu) reach the server;
 * J25: the route's comments load beside it and the Comments action counts them.
 */
@RunWith(RobolectricTestRunner::class)
class TrouteShowActivityTest {
    @get:Rule val rule = ServerRule()
    private val server get() = rule.server

    @Before
    fun signIn() {
        server.store().signUp("ann@example.org", "secret12", "Ann")
        PasswordLoginRequest("ann@example.org", "secret12").doWork()
    }

    private fun waitUntil(what: String, condition: () -> Boolean) = rule.waitUntil(condition)

    @Test
    fun showsTheRouteThenLikesAndPinsIt() {
        val bob = server.store().signUp("bob@example.org", "secret12", "Bob")
        val route = JsonObject().apply {
            addProperty("name", "Coast loop")
            addProperty("visibility", 0)
            addProperty("distance", 42000.0)
        }
        val id = server.store().add("routes", route, bob.id).get("id").asString

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("rwgps://app/routes/$id"))
            .setClass(RWAppHelper.instance, TrouteShowActivity::class.java)
        val activity = Robolectric.buildActivity(TrouteShowActivity::class.java, intent).setup().get()
        val model = ViewModelProvider(activity)[TrouteShowViewModel::class.java]
        waitUntil("the route from the server") { model.trouteFlow.value is Outcome.Success }
        val data = (model.trouteFlow.value as Outcome.Success).value
        assertEquals("Coast loop", data.troute.name)
        waitUntil("the route's name on the page") { "Coast loop" in AppHost.texts(activity.window.decorView) }

        val host = activity.getActionHost()
        TrouteSectionsProvider().buildActions(data, host).menuActions.first { it is LikeTrouteAction }.start()
        waitUntil("the like on the server") { server.store().list("likes").size == 1 }

        assertTrue(TrouteActionMenu(activity, host).performAction(PinTroute::class.java, data.troute))
        waitUntil("the pin on the server") {
            server.store().list("favorites").any { it.get("favorited_object_id").asString == id }
        }
    }

    @Test
    fun loadsTheRoutesComments() {
        val bob = server.store().signUp("bob@example.org", "secret12", "Bob")
        val route = JsonObject().apply { addProperty("name", "Hill loop"); addProperty("visibility", 0) }
        val id = server.store().add("routes", route, bob.id).get("id").asString
        val comment = JsonObject().apply {
            addProperty("comment", "Great climb")
            addProperty("parent_type", "route")
            addProperty("parent_id", id)
        }
        server.store().add("comments", comment, bob.id)

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("rwgps://app/routes/$id"))
            .setClass(RWAppHelper.instance, TrouteShowActivity::class.java)
        val activity = Robolectric.buildActivity(TrouteShowActivity::class.java, intent).setup().get()
        val model = ViewModelProvider(activity)[TrouteShowViewModel::class.java]
        waitUntil("the comments") { (model.combinedState.value as? Outcome.Success)?.value?.comments != null }
        val data = (model.combinedState.value as Outcome.Success).value
        assertEquals(listOf("Great climb"), data.comments!!.map { it.comment })
        val action = TrouteSectionsProvider().buildActions(data, activity.getActionHost()).menuActions.first { it is ShowTrouteCommentsAction }
        assertEquals("1", action.titleText)
    }
}
