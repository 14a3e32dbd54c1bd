/*
 * Seeds a segment with three efforts, two by Ann and one by Bob, signs in as Ann through
 * PasswordLoginRequest and opens the segment's rwgps link. The leaderboard must show two rows, so
 * Ann's two efforts count as one entry. The Map menu item's started intent then builds
 * SegmentDisplayActivity. Its map must gain a layer whose id holds "-track" before Share is tried.
 */
package com.evdetor.mobile.activity

import android.content.Intent
import android.net.Uri
import android.widget.ListView
import android.widget.TextView
import api.PasswordLoginRequest
import app.api.ServerRule
import com.evdetor.mobile.fragments.lists.SegmentsHost
import com.evdetor.mobile.fragments.maps.MapsTestHost
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * J56: a segment's link opens its page with its name and leaderboard, one best effort a rider
 * (/segments/<slug>/matches.json); the menu's Map shows the segment on a map, which offers to share its link.
 */
@RunWith(RobolectricTestRunner::class)
class SegmentDetailActivityTest {
    @get:Rule val rule = ServerRule()

    @Test
    fun leaderboardMapAndShare() {
        val ann = rule.server.store().signUp("ann@example.org", "secret12", "Ann")
        val bob = rule.server.store().signUp("bob@example.org", "secret12", "Bob")
        SegmentsHost.segment(rule.server, "Hawthorne climb", "hawthorne-climb")
        // Ann's two efforts make a repeated rider. With Bob's one effort, three efforts must give
        // the expected two rows.
        SegmentsHost.rideIt(rule.server, ann.id, "Morning", 240.0)
        SegmentsHost.rideIt(rule.server, ann.id, "Evening", 300.0)
        SegmentsHost.rideIt(rule.server, bob.id, "Bob's", 200.0)
        PasswordLoginRequest("ann@example.org", "secret12").doWork()

        val app = RuntimeEnvironment.getApplication()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("rwgps://app/segments/hawthorne-climb")).setPackage(app.packageName)
        assertEquals(SegmentDetailActivity::class.java.name, app.packageManager.resolveActivity(link, 0)?.activityInfo?.name)
        val activity = Robolectric.buildActivity(SegmentDetailActivity::class.java, link).setup().get()
        val list = activity.findViewById<ListView>(R.id.v_segment_matches)
        rule.waitUntil { (list.adapter?.count ?: 0) > 0 }
        assertEquals("Hawthorne climb", activity.findViewById<TextView>(R.id.v_segment_title).text.toString())
        assertEquals(2, list.adapter.count)

        shadowOf(activity).clickMenuItem(R.id.show_map)
        val display = Robolectric.buildActivity(SegmentDisplayActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val map = MapsTestHost.mapView(display.window.decorView).getMapboxMap()
        // getStyle() is null until a style is set, and the safe calls turn that into false, so the
        // wait lasts until a track layer exists.
        MapsTestHost.waitUntil("the segment's track") { map.getStyle()?.styleLayers?.any { it.id.contains("-track") } == true }
        shadowOf(display).clickMenuItem(R.id.share)
        // Share goes through a chooser, so the shared intent sits in EXTRA_INTENT. Its text must
        // end with the segment's slug path.
        val share = shadowOf(display).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/segments/hawthorne-climb.json"))
    }
}
