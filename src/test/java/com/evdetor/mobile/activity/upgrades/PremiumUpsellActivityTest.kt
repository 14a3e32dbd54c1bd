/*
 * Checks that the upsell screen, started with a campaign extra, launches the purchase screen for a
 * result and passes that campaign on.
 */
package com.evdetor.mobile.activity.upgrades

import android.content.Intent
import android.view.View
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J77: the upsell list's upgrade button opens the purchase screen for the campaign. */
@RunWith(RobolectricTestRunner::class)
class PremiumUpsellActivityTest {
    @Test
    fun upgradeOpensPurchase() {
        val start = Intent().putExtra("campaign", "offline_maps")
        val activity = Robolectric.buildActivity(PremiumUpsellActivity::class.java, start).setup().get()

        activity.findViewById<View>(R.id.button_upgrade).performClick()

        // This holds the intent and request code from startActivityForResult; a plain
        // startActivity would not show up here.
        val next = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BuyPremiumActivity::class.java.name, next.intent.component?.className)
        assertEquals("offline_maps", next.intent.getStringExtra("campaign"))
        // The request code must be exactly 17.
        assertEquals(17, next.requestCode)
    }
}
