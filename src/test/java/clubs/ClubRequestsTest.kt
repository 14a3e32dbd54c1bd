package clubs

import app.api.ServerRule
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** My clubs (J60): the clubs list's request lists the clubs the user belongs to, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ClubRequestsTest {
    @get:Rule val rule = ServerRule()

    @Test
    fun listMyClubs() {
        val ann = rule.signIn()
        fun club(name: String, memberIds: List<Long>) = rule.server.store().add("clubs", JsonObject().apply {
            addProperty("name", name)
            add("member_ids", JsonArray().apply { memberIds.forEach { add(it) } })
        }, ann.id)
        club("Hill climbers", listOf(ann.id))
        club("Night riders", listOf(ann.id + 100))

        val clubs = UserClubsRequest(ann.id.toString())
        clubs.doWork()
        assertNull(clubs.error)
        assertEquals(listOf("Hill climbers"), clubs.result2!!.results.map { it.name })
    }
}
