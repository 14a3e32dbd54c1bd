package com.evdetor.mobile.expactivities

import android.view.View
import app.library.empty.RideLibraryFragment
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J82: the post-ride promo leads to the list of my activities. */
@RunWith(RobolectricTestRunner::class)
class ActivityViewPromoActivityTest {
    @Test
    fun promoOpensMyActivities() {
        val promo = Robolectric.buildActivity(ActivityViewPromoActivity::class.java).setup().get()
        promo.findViewById<View>(R.id.v_activity).performClick()
        val next = shadowOf(promo).nextStartedActivity
        assertEquals(MyActivityActivity::class.java.name, next.component?.className)
        assertTrue(promo.isFinishing)

        val list = Robolectric.buildActivity(MyActivityActivity::class.java, next).setup().get()
        assertTrue(list.supportFragmentManager.findFragmentById(R.id.v_fragment_content) is RideLibraryFragment)
    }
}
