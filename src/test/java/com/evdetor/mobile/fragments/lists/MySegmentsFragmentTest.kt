/*
 * Seeds one segment and two trips that ride it through SegmentsHost, one trip by each account. It
 * signs ann in and opens MySegmentsFragment in FragmentHostActivity the way the drawer does. The
 * list must hold only ann's match, with the segment's name and slug.
 */
package com.evdetor.mobile.fragments.lists

import android.widget.ListView
import api.PasswordLoginRequest
import app.api.ServerRule
import com.evdetor.mobile.activity.FragmentHostActivity
import com.evdetor.mobile.lib.model.SegmentMatch
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** J55: More › My segments lists my efforts on segments (/users/<id>/segment_matches.json). */
@RunWith(RobolectricTestRunner::class)
class MySegmentsFragmentTest {
    @get:Rule val rule = ServerRule()

    @Test
    fun listsMySegmentEfforts() {
        val ann = rule.server.store().signUp("ann@example.org", "secret12", "Ann")
        val bob = rule.server.store().signUp("bob@example.org", "secret12", "Bob")
        SegmentsHost.segment(rule.server, "Hawthorne climb", "hawthorne-climb")
        // Ann's ride takes 240 seconds; bob's faster 200-second ride on the same segment belongs
        // to another account.
        SegmentsHost.rideIt(rule.server, ann.id, "Morning", 240.0)
        SegmentsHost.rideIt(rule.server, bob.id, "Bob's", 200.0)
        PasswordLoginRequest("ann@example.org", "secret12").doWork()

        // The drawer's item starts FragmentHostActivity.start(activity, MySegmentsFragment, extras, title).
        val intent = FragmentHostActivity.createIntent(MySegmentsFragment::class.java, null)
            .putExtra("com.evdetor.mobile.activity.EXTRA_ACTIVITY_TITLE", "My segments")
        // The title extra key is written out as a literal string, so it must match the key
        // FragmentHostActivity reads.
        val activity = Robolectric.buildActivity(FragmentHostActivity::class.java, intent).setup().get()
        val list = activity.findViewById<ListView>(R.id.list)
        rule.waitUntil { (list.adapter?.count ?: 0) > 0 }

        // A count of 1 shows that bob's effort is not listed among ann's.
        assertEquals(1, list.adapter.count)
        val match = list.adapter.getItem(0) as SegmentMatch
        assertEquals("Hawthorne climb", match.getName())
        assertEquals("hawthorne-climb", match.getSlug())
    }
}
