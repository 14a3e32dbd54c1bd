/*
 * Checks that the trips sync service copies the signed-in user's trips from the server into the
 * local database and leaves another user's trip out. The rule signs in one account, a second
 * account is made on the server, and the helper stores two trips for the first and one for the
 * second. The service is created and sent one start command, and the test waits until the later
 * trip is local before checking the rows.
 */
package com.evdetor.mobile.service

import app.api.ServerRule
import app.database.TrouteDao
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteRemoteId
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * J47: the user's trips on the server come into the local DB. TripsSyncService (a TrouteSyncService), which log-in
 * starts, syncs from the epoch for the signed-in account; others' trips stay out.
 */
@RunWith(RobolectricTestRunner::class)
class TrouteSyncServiceTest {
    @get:Rule val rule = ServerRule()

    /**
     * Stores a trip for the given user with a fixed distance and departure time and returns the id
     * the store assigns; the distance 12345.0 is compared to the local row below.
     */
    private fun trip(name: String, userId: Long): String {
        val t = JsonObject().apply {
            addProperty("name", name)
            addProperty("distance", 12345.0)
            addProperty("departed_at", "2026-12-01T08:00:00Z")
        }
        return rule.server.store().add("trips", t, userId).get("id").asString
    }

    @Test
    fun syncsMyTripsIntoLocalDb() {
        val me = rule.signIn().id
        val other = rule.server.store().signUp("bob@example.org", "secret12", "Bob").id
        val morning = trip("Morning loop", me)
        val evening = trip("Evening ride", me)
        val bobs = trip("Bob's ride", other)

        Robolectric.buildService(TripsSyncService::class.java).create().startCommand(0, 1)
        rule.waitUntil { TrouteDao.findByRemoteId(TrouteRemoteId.make(evening)!!, Troute.Type.Trip) != null }

        val local = TrouteDao.findByRemoteId(TrouteRemoteId.make(morning)!!, Troute.Type.Trip)!!
        assertEquals("Morning loop", local.name)
        assertEquals(12345.0, local.distance, 0.01)
        assertEquals(Account.get().id, local.userId)
        assertEquals("Evening ride", TrouteDao.findByRemoteId(TrouteRemoteId.make(evening)!!, Troute.Type.Trip)!!.name)
        assertNull(TrouteDao.findByRemoteId(TrouteRemoteId.make(bobs)!!, Troute.Type.Trip))
    }
}
