package com.evdetor.mobile

import android.content.Intent
import android.widget.RadioGroup
import com.evdetor.mobile.activity.RWGPSDashActivity
import com.evdetor.mobile.activity.upgrades.PremiumUpsellActivity
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Issue 23: the More tab and the upsell screen read plain texts, not resource names such as "Log in button" or "Upsell t 2". */
@RunWith(RobolectricTestRunner::class)
class ScreenTextsTest {
    /** A text written from its resource name ends in a lone letter or digit or in the name's role word. */
    private val keyLike = Regex("""\s(\p{L}|\d|title|body|text|button|long|paren|q|lc|nc)$""", RegexOption.IGNORE_CASE)

    @Test
    fun moreTabAndUpsellReadPlainTexts() {
        val dash = Robolectric.buildActivity(RWGPSDashActivity::class.java).setup().get()
        dash.findViewById<RadioGroup>(R.id.bottom_navigation).check(R.id.more)
        AppHost.idle()
        val upsell = Robolectric.buildActivity(PremiumUpsellActivity::class.java, Intent().putExtra("campaign", "offline_maps")).setup().get()
        val shown = AppHost.texts(dash.window.decorView) + AppHost.texts(upsell.window.decorView)
        assertEquals(emptyList<String>(), shown.filter { keyLike.containsMatchIn(it) })
    }
}
