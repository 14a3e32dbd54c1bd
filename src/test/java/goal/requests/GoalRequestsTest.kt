package goal.requests

import api.PasswordLoginRequest
import app.main.RWAppHelper
import app.resources2.AppUtils
import app.resources2.ResourceIds
import appserver.AppServer
import com.evdetor.mobile.lib.model.goals.GoalRemoteId
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A goal is shown and joined (J57) through the goal screen's requests, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = RWAppHelper::class)
class GoalRequestsTest {
    private val server = AppServer()

    @Before
    fun pointAppAtServerAndLogIn() {
        val base = server.start()
        val ctx = RWAppHelper.instance
        AppUtils.writeStringPref(ctx, ctx.getString(ResourceIds.pref_server_key), "custom")
        AppUtils.writeStringPref(ctx, ctx.getString(ResourceIds.pref_custom_server_key), base)
        server.store().signUp("ann@example.org", "secret12", "Ann")
        val login = PasswordLoginRequest("ann@example.org", "secret12")
        login.doWork()
        assertNull(login.error)
    }

    @After
    fun stop() {
        server.stop()
    }

    @Test
    fun showAndJoinGoal() {
        val owner = server.store().signUp("bob@example.org", "secret12", "Bob")
        val stored = server.store().add("goals", JsonObject().apply { addProperty("name", "Ride 500 km") }, owner.id)
        val id = GoalRemoteId.make(stored.get("id").asString)!!

        val show = GoalRequest(id, null)
        show.doWork()
        assertNull(show.error)
        assertEquals("Ride 500 km", show.result2!!.goal!!.name)

        val join = JoinGoalRequest(id)
        join.doWork()
        assertNull(join.error)
        val mine = server.store().list("goal_participants")
        assertEquals(1, mine.size)
        assertEquals(id.value, mine[0].get("goal_id").asString)
    }
}
