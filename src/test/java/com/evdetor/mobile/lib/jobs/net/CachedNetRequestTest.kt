package com.evdetor.mobile.lib.jobs.net

import app.api.ServerRule
import app.resources2.DateFormats
import app.sync.TripsSyncRequest
import com.evdetor.mobile.lib.jobs.net.troutes.TrouteLoad
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteRemoteId
import com.google.gson.JsonObject
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * J90: requests go to the chosen server with the account's token; a cached request keeps a gzip
 * copy of its answer and reads it back when offline, and an uncached one fails offline.
 */
@RunWith(RobolectricTestRunner::class)
class CachedNetRequestTest {
    @get:Rule val rule = ServerRule()

    @Test
    fun cachedAnswerServesOffline() {
        val trip = JsonObject().apply { addProperty("name", "Morning loop") }
        val id = rule.server.store().add("trips", trip, rule.signIn().id).get("id").asString
        val troute = Troute(TrouteRemoteId.make(id)).apply { type = Troute.Type.Trip }

        val online = TrouteLoad(troute)
        online.doWork()
        assertNull(online.error)
        assertFalse(online.fromCache)
        assertEquals("Morning loop", online.response?.troute?.troute?.name)

        rule.server.stop()
        val offline = TrouteLoad(troute)
        offline.setOffline(true)
        offline.doWork()
        assertNull(offline.error)
        assertTrue(offline.fromCache)
        assertEquals("Morning loop", offline.response?.troute?.troute?.name)

        // A request without a cache has nothing to answer with offline.
        val sync = TripsSyncRequest(DateFormats.isoUtcDateTime.format(Date(0)), null, Account.get().id)
        sync.setOffline(true)
        sync.doWork()
        assertNotNull(sync.error)
    }
}
