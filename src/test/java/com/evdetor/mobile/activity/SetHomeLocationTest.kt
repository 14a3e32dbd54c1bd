package com.evdetor.mobile.activity

import app.api.ServerRule
import app.jobs.net.SetPreferenceRequest
import com.evdetor.mobile.lib.model.Account
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * J89: Save on the home-location map sends the marker's position as the account's lat and lng preferences
 * (POST /set_preference.json), as SetHomeLocation.onSaveClicked builds them. The screen still waits on the core
 * cycle; its test (long press on the map, Save) is in tests-pending/.
 */
@RunWith(RobolectricTestRunner::class)
class SetHomeLocationTest {
    @get:Rule val rule = ServerRule()

    @Test
    fun homeLocationReachesTheAccount() {
        val user = rule.signIn()
        val account = Account.get()

        val saveLat = SetPreferenceRequest.create(account.prefBySerializedName("lat")!!, 45.5f)!!
        val saveLon = SetPreferenceRequest.create(account.prefBySerializedName("lng")!!, -122.6f)!!
        saveLat.doWork()
        saveLon.doWork()

        assertNull(saveLat.error)
        assertNull(saveLon.error)
        assertEquals(45.5, user.profile.get("lat").asDouble, 1e-4)
        assertEquals(-122.6, user.profile.get("lng").asDouble, 1e-4)
        assertEquals(45.5, Account.get().latLng.latitude, 1e-4)
    }
}
