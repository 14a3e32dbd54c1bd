package com.evdetor.mobile.fragments.subs

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evdetor.mobile.activity.recording.RecordingHost
import nl.snp.mobile.R
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J37: while riding, the recording screen's METRICS tab shows the ride's values in its data fields. */
@RunWith(RobolectricTestRunner::class)
class SpinnahFragmentTest {
    @get:Rule val host = RecordingHost()

    @Test
    fun fieldsShowTheRideWhileRecording() {
        host.startFromLauncher()
        val metrics = host.screen.supportFragmentManager.findFragmentById(R.id.v_tab_content)
        assertTrue("METRICS tab shows $metrics", metrics is SpinnahFragment)
        host.ride(12)

        // The second field of the first page is the ride's distance (about 130 m so far).
        fun distanceField(): View? = (metrics!!.requireView().findViewById<ViewGroup>(R.id.v_pager).getChildAt(0))
            ?.findViewById(R.id.spinner2)
        host.waitUntil("the distance field") {
            distanceField()?.findViewById<TextView>(R.id.data)?.text?.toString()?.toDoubleOrNull()?.let { it > 0 } == true
        }
        val field = distanceField()!!
        assertTrue(field.findViewById<TextView>(R.id.title).text.toString(), field.findViewById<TextView>(R.id.title).text.toString() ==
            host.app.getString(R.string.distance))
    }
}
