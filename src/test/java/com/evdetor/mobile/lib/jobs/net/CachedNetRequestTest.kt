package com.evdetor.mobile.lib.jobs.net

import app.api.AuthTokenRequest
import app.api.CreateAccountRequest
import app.main.RWAppHelper
import app.resources2.AppUtils
import app.resources2.DateFormats
import app.resources2.ResourceIds
import app.sync.TripsSyncRequest
import appserver.AppServer
import com.evdetor.mobile.lib.jobs.net.troutes.TrouteLoad
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteRemoteId
import com.google.gson.JsonObject
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * J90: requests go to the chosen server with the account's token; a cached request keeps a gzip
 * copy of its answer and reads it back when offline, and an uncached one fails offline.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = RWAppHelper::class)
class CachedNetRequestTest {
    private val server = AppServer()

    @Before
    fun signUp() {
        val base = server.start()
        val ctx = RWAppHelper.instance
        AppUtils.writeStringPref(ctx, ctx.getString(ResourceIds.pref_server_key), "custom")
        AppUtils.writeStringPref(ctx, ctx.getString(ResourceIds.pref_custom_server_key), base)
        val create = CreateAccountRequest("Ann", "secret12", "ann@example.org", true)
        create.doWork()
        AuthTokenRequest(create.authToken).doWork()
    }

    @After
    fun stop() {
        server.stop()
    }

    @Test
    fun cachedAnswerServesOffline() {
        val trip = JsonObject().apply { addProperty("name", "Morning loop") }
        val id = server.store().add("trips", trip, Account.get().id.toLong()).get("id").asString
        val troute = Troute(TrouteRemoteId.make(id)).apply { type = Troute.Type.Trip }

        val online = TrouteLoad(troute)
        online.doWork()
        assertNull(online.error)
        assertFalse(online.fromCache)
        assertEquals("Morning loop", online.response?.troute?.troute?.name)

        server.stop()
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
