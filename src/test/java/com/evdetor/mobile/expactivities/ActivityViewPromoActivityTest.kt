package com.evdetor.mobile.expactivities

import android.content.Intent
import android.view.View
import app.library.empty.RideLibraryFragment
import com.evdetor.mobile.service.TripsSyncService
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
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

        // Robolectric hands bindService the binder a test registers; a device hands the service's own.
        val sync = Intent(RuntimeEnvironment.getApplication(), TripsSyncService::class.java)
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
            sync, sync.component, Robolectric.setupService(TripsSyncService::class.java).onBind(sync))
        val list = Robolectric.buildActivity(MyActivityActivity::class.java, next).setup().get()
        assertTrue(list.supportFragmentManager.findFragmentById(R.id.v_fragment_content) is RideLibraryFragment)
    }
}
