package com.evdetor.mobile.activity

import android.net.Uri
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import app.api.ServerRule
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.view_models.ShareCardViewModel
import com.google.gson.JsonObject
import nl.snp.mobile.R
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** J28: the share screen of one of my trips shows the trip card image that the server draws (/trips/<id>/card.jpg). */
@RunWith(RobolectricTestRunner::class)
class ShareCardActivityTest {
    @get:Rule val rule = ServerRule()

    @Test
    fun showsTheTripCard() {
        val trip = JsonObject().apply { addProperty("name", "Evening ride"); addProperty("distance", 23000.0) }
        val id = rule.server.store().add("trips", trip, rule.signIn().id).get("id").asString
        val troute = Troute.fromUri(Uri.parse("rwgps://app/trips/$id"))!!

        val activity = Robolectric.buildActivity(ShareCardActivity::class.java, ShareCardActivity.createIntent(troute)).setup().get()
        val model = ViewModelProvider(activity)[ShareCardViewModel::class.java]
        rule.waitUntil { model.card.value?.cardBitmap != null }
        assertNotNull(activity.findViewById<ImageView>(R.id.share_image).drawable)
    }
}
