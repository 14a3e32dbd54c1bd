package com.evdetor.mobile.activity

import app.api.AuthTokenRequest
import app.api.CreateAccountRequest
import app.jobs.net.SetPreferenceRequest
import app.main.RWAppHelper
import app.resources2.AppUtils
import app.resources2.ResourceIds
import appserver.AppServer
import com.evdetor.mobile.lib.model.Account
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * J89: Save on the home-location map sends the marker's position as the account's lat and lng preferences
 * (POST /set_preference.json), as SetHomeLocation.onSaveClicked builds them. The screen still waits on the core
 * cycle; its test (long press on the map, Save) is in tests-pending/.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = RWAppHelper::class)
class SetHomeLocationTest {
    private val server = AppServer()

    @After
    fun stop() = server.stop()

    @Test
    fun homeLocationReachesTheAccount() {
        val base = server.start()
        val ctx = RWAppHelper.instance
        AppUtils.writeStringPref(ctx, ctx.getString(ResourceIds.pref_server_key), "custom")
        AppUtils.writeStringPref(ctx, ctx.getString(ResourceIds.pref_custom_server_key), base)
        val create = CreateAccountRequest("Ann", "secret12", "ann@example.org", true)
        create.doWork()
        AuthTokenRequest(create.authToken).doWork()
        val account = Account.get()

        val saveLat = SetPreferenceRequest.create(account.prefBySerializedName("lat")!!, 45.5f)!!
        val saveLon = SetPreferenceRequest.create(account.prefBySerializedName("lng")!!, -122.6f)!!
        saveLat.doWork()
        saveLon.doWork()

        assertNull(saveLat.error)
        assertNull(saveLon.error)
        val user = server.store().user(account.id.toLong())!!
        assertEquals(45.5, user.profile.get("lat").asDouble, 1e-4)
        assertEquals(-122.6, user.profile.get("lng").asDouble, 1e-4)
        assertEquals(45.5, Account.get().latLng.latitude, 1e-4)
    }
}
