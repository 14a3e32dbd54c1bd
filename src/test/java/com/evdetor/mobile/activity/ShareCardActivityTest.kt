package com.evdetor.mobile.activity

import android.net.Uri
import android.os.Looper
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import app.api.AuthTokenRequest
import app.api.CreateAccountRequest
import app.main.RWAppHelper
import app.resources2.AppUtils
import app.resources2.ResourceIds
import appserver.AppServer
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.view_models.ShareCardViewModel
import com.google.gson.JsonObject
import nl.snp.mobile.R
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** J28: the share screen of one of my trips shows the trip card image that the server draws (/trips/<id>/card.jpg). */
@RunWith(RobolectricTestRunner::class)
@Config(application = RWAppHelper::class)
class ShareCardActivityTest {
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
    fun showsTheTripCard() {
        val trip = JsonObject().apply { addProperty("name", "Evening ride"); addProperty("distance", 23000.0) }
        val id = server.store().add("trips", trip, Account.get().id!!.toLong()).get("id").asString
        val troute = Troute.fromUri(Uri.parse("rwgps://app/trips/$id"))!!

        val activity = Robolectric.buildActivity(ShareCardActivity::class.java, ShareCardActivity.createIntent(troute)).setup().get()
        val model = ViewModelProvider(activity)[ShareCardViewModel::class.java]
        val end = System.currentTimeMillis() + 20_000
        while (model.card.value?.cardBitmap == null) {
            check(System.currentTimeMillis() < end) { "timed out waiting for the trip card" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(activity.findViewById<ImageView>(R.id.share_image).drawable)
    }
}
