/*
 * Stores a trip for the signed-in user, opens its page through a rwgps trips link and taps the
 * Share label once it shows. The intent the page then starts must name ShareCardActivity. On the
 * screen built from it, ShareCardViewModel is read through ViewModelProvider. Once its card holds
 * a bitmap, the share image view must have a drawable.
 */
package com.evdetor.mobile.activity

import android.content.Intent
import android.net.Uri
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import app.api.ServerRule
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.view_models.ShareCardViewModel
import com.google.gson.JsonObject
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * J28: Share in the action row of one of my trips' pages opens the share screen, which shows the trip card image that
 * the server draws (/trips/<id>/card.jpg).
 */
@RunWith(RobolectricTestRunner::class)
class ShareCardActivityTest {
    @get:Rule val rule = ServerRule()

    @Test
    fun showsTheTripCard() {
        val trip = JsonObject().apply { addProperty("name", "Evening ride"); addProperty("distance", 23000.0) }
        // The store's add result supplies the trip's id as a string, used as is in the page link.
        val id = rule.server.store().add("trips", trip, rule.signIn().id).get("id").asString

        val page = Robolectric.buildActivity(TrouteShowActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("rwgps://app/trips/$id")))
            .setup().get()
        val share = page.getString(R.string.share)
        rule.waitUntil { share in AppHost.texts(page.window.decorView) }
        AppHost.tap(page.window.decorView, share)
        var open: Intent? = null
        // The also block keeps the intent, because nextStartedActivity removes the intent it
        // returns and a second read would miss it.
        rule.waitUntil { shadowOf(page).nextStartedActivity?.also { open = it } != null }
        assertEquals(ShareCardActivity::class.java.name, open!!.component?.className)

        val activity = Robolectric.buildActivity(ShareCardActivity::class.java, open).setup().get()
        val model = ViewModelProvider(activity)[ShareCardViewModel::class.java]
        rule.waitUntil { model.card.value?.cardBitmap != null }
        assertNotNull(activity.findViewById<ImageView>(R.id.share_image).drawable)
    }
}
