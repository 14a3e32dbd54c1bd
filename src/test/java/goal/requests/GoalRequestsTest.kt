package goal.requests

import app.api.ServerRule
import com.evdetor.mobile.lib.model.goals.GoalRemoteId
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A goal is shown and joined (J57) through the goal screen's requests, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class GoalRequestsTest {
    @get:Rule val rule = ServerRule()

    @Test
    fun showAndJoinGoal() {
        rule.signIn()
        val owner = rule.server.store().signUp("bob@example.org", "secret12", "Bob")
        val stored = rule.server.store().add("goals", JsonObject().apply { addProperty("name", "Ride 500 km") }, owner.id)
        val id = GoalRemoteId.make(stored.get("id").asString)!!

        val show = GoalRequest(id, null)
        show.doWork()
        assertNull(show.error)
        assertEquals("Ride 500 km", show.result2!!.goal!!.name)

        val join = JoinGoalRequest(id)
        join.doWork()
        assertNull(join.error)
        val mine = rule.server.store().list("goal_participants")
        assertEquals(1, mine.size)
        assertEquals(id.value, mine[0].get("goal_id").asString)
    }
}
