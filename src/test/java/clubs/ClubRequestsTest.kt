package clubs

import api.PasswordLoginRequest
import app.main.RWAppHelper
import app.resources2.AppUtils
import app.resources2.ResourceIds
import appserver.AppServer
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** My clubs (J60): the clubs list's request lists the clubs the user belongs to, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = RWAppHelper::class)
class ClubRequestsTest {
    private val server = AppServer()

    @After
    fun stop() {
        server.stop()
    }

    @Test
    fun listMyClubs() {
        val base = server.start()
        val ctx = RWAppHelper.instance
        AppUtils.writeStringPref(ctx, ctx.getString(ResourceIds.pref_server_key), "custom")
        AppUtils.writeStringPref(ctx, ctx.getString(ResourceIds.pref_custom_server_key), base)
        val ann = server.store().signUp("ann@example.org", "secret12", "Ann")
        PasswordLoginRequest("ann@example.org", "secret12").doWork()
        fun club(name: String, memberIds: List<Long>) = server.store().add("clubs", JsonObject().apply {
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
