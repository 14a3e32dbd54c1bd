package com.evdetor.mobile.activity

import android.widget.ListView
import android.widget.TextView
import api.PasswordLoginRequest
import app.api.ServerRule
import com.evdetor.mobile.fragments.lists.SegmentsHost
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** J56: a segment's page shows its name and leaderboard, one best effort a rider (/segments/<slug>/matches.json). */
@RunWith(RobolectricTestRunner::class)
class SegmentDetailActivityTest {
    @get:Rule val rule = ServerRule()

    @Test
    fun showsTheSegmentsLeaderboard() {
        val ann = rule.server.store().signUp("ann@example.org", "secret12", "Ann")
        val bob = rule.server.store().signUp("bob@example.org", "secret12", "Bob")
        SegmentsHost.segment(rule.server, "Hawthorne climb", "hawthorne-climb")
        SegmentsHost.rideIt(rule.server, ann.id, "Morning", 240.0)
        SegmentsHost.rideIt(rule.server, ann.id, "Evening", 300.0)
        SegmentsHost.rideIt(rule.server, bob.id, "Bob's", 200.0)
        PasswordLoginRequest("ann@example.org", "secret12").doWork()

        val activity = Robolectric.buildActivity(SegmentDetailActivity::class.java, SegmentDetailActivity.newIntent("hawthorne-climb", null)).setup().get()
        val list = activity.findViewById<ListView>(R.id.v_segment_matches)
        rule.waitUntil { (list.adapter?.count ?: 0) > 0 }

        assertEquals("Hawthorne climb", activity.findViewById<TextView>(R.id.v_segment_title).text.toString())
        assertEquals(2, list.adapter.count)
    }
}
