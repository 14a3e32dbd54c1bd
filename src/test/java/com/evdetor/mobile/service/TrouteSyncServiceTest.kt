package com.evdetor.mobile.service

import app.api.AuthTokenRequest
import app.api.CreateAccountRequest
import app.database.TrouteDao
import app.main.RWAppHelper
import app.resources2.AppUtils
import app.resources2.DateFormats
import app.resources2.ResourceIds
import app.sync.TripsSyncRequest
import appserver.AppServer
import com.evdetor.mobile.lib.jobs.net.HttpClients
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteRemoteId
import com.google.gson.JsonObject
import com.squareup.picasso.Picasso
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * J47: the user's trips on the server come into the local DB. TripsSyncService (a TrouteSyncService)
 * runs TripsSyncRequest from the epoch for the signed-in account; the service is still out of the
 * build, so this drives its first page the way onStartCommand starts it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = RWAppHelper::class)
class TrouteSyncServiceTest {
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

    private fun trip(name: String, userId: Long): String {
        val t = JsonObject().apply {
            addProperty("name", name)
            addProperty("distance", 12345.0)
            addProperty("departed_at", "2026-12-01T08:00:00Z")
        }
        return server.store().add("trips", t, userId).get("id").asString
    }

    @Test
    fun syncsMyTripsIntoLocalDb() {
        val me = Account.get().id!!.toLong()
        val other = server.store().signUp("bob@example.org", "secret12", "Bob").id
        val morning = trip("Morning loop", me)
        val evening = trip("Evening ride", me)
        val bobs = trip("Bob's ride", other)

        val since = DateFormats.isoUtcDateTime.format(Date(0))
        val sync = TripsSyncRequest(since, null, Account.get().id!!)
        sync.doWork()

        assertNull(sync.error)
        assertFalse(sync.hasMore())
        assertEquals(2, sync.getBatchSize())
        assertEquals(evening, sync.lastRemoteId)

        val local = TrouteDao.findByRemoteId(TrouteRemoteId.make(morning)!!, Troute.Type.Trip)!!
        assertEquals("Morning loop", local.name)
        assertEquals(12345.0, local.distance, 0.01)
        assertEquals(Account.get().id, local.userId)
        assertEquals("Evening ride", TrouteDao.findByRemoteId(TrouteRemoteId.make(evening)!!, Troute.Type.Trip)!!.name)
        assertNull(TrouteDao.findByRemoteId(TrouteRemoteId.make(bobs)!!, Troute.Type.Trip))
    }
}
