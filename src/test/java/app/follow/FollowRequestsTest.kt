package app.follow

import app.jobs.net.ProfileRequest
import app.jobs.net.SearchUsersJob
import com.evdetor.mobile.lib.model.UserData
import com.evdetor.mobile.lib.jobs.net.PagedResultsResponse
import app.api.ServerRule
import com.evdetor.mobile.lib.model.Follow
import com.evdetor.mobile.lib.model.api.FollowsResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A user's page (J51), following that user (J52) and finding users (J53) through the requests the profile screen sends
 * (UserProfileViewModel: ProfileRequest, then ListFollows; the follow action: CreateFollow), against
 * the server stand-in; the follows screen's user search sends SearchUsersJob.
 */
@RunWith(RobolectricTestRunner::class)
class FollowRequestsTest {
    @get:Rule val rule = ServerRule()
    private var bobId = ""

    @Before
    fun signIn() {
        rule.signIn()
        bobId = rule.server.store().signUp("bob@example.org", "secret12", "Bob").id.toString()
    }

    @Test
    fun loadUserPageThenFollowUser() {
        val profile = ProfileRequest(bobId)
        profile.doWork()
        assertNull(profile.error)
        assertEquals("Bob", profile.getUser()!!.name)

        val follow = CreateFollow(bobId, Follow.Level.Follow)
        follow.doWork()
        assertNull(follow.error)
        assertEquals(bobId, follow.response!!.follow!!.itemId)

        val follows = ListFollows(false, profile.getUser())
        follows.doWork()
        assertNull(follows.error)
        val results = (follows.response as FollowsResponse).results!!
        assertEquals(1, results.size)
        assertEquals(Follow.Level.Follow, results[0].level)
        assertTrue(rule.server.store().list("follows").any { it.get("item_id").asString == bobId })
    }

    @Test
    fun findUsersByName() {
        rule.server.store().signUp("carl@example.org", "secret12", "Carl Bobson")
        val search = SearchUsersJob(null, "bob")
        search.doWork()
        assertNull(search.error)
        @Suppress("UNCHECKED_CAST")
        val names = (search.result2 as PagedResultsResponse<UserData>).results.map { it.name }
        assertEquals(listOf("Bob", "Carl Bobson"), names)
    }
}
