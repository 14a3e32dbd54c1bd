/*
 * Screen that shows a segment through SegmentDetailFragment, built from the intent's extras. The
 * extras come either from newIntent, with an id and a title, or from initViews, which takes the id
 * from a view URI.
 */
package com.evdetor.mobile.activity

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import app.resources2.AppUtils
import app.track.ExtraKeys
import com.evdetor.mobile.fragments.SegmentDetailFragment

class SegmentDetailActivity : FragmentHostActivity() {
    override fun shouldPassExtras(): Boolean {
        return true
    }

    override fun initViews() {
        // Nothing is added when there is no view URI; for a path such as /segments/123, segment
        // index 1 ("123") becomes EXTRA_ID and EXTRA_TITLE is set to null.
        val uri = getViewUri() ?: return
        uri.pathSegments?.getOrNull(1)?.let {
            addExtras(intent, it)
        }
    }

    override fun createFragment(): Fragment {
        return SegmentDetailFragment.newInstance(intent.extras)
    }

    override fun requiresAccount(): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stays null when the activity was opened from a URI, because addExtras then stores no
        // name.
        title = intent.getStringExtra(ExtraKeys.EXTRA_TITLE)
    }

    companion object {
        private fun addExtras(intent: Intent, segmentId: String, segmentName: String? = null): Intent {
            intent.putExtra(ExtraKeys.EXTRA_TITLE, segmentName)
            intent.putExtra(ExtraKeys.EXTRA_ID, segmentId)
            return intent
        }

        @JvmStatic
        fun newIntent(slug: String, segmentName: String?): Intent {
            val intent = AppUtils.newActivityIntent(SegmentDetailActivity::class.java)
            addExtras(intent, slug, segmentName)
            return intent
        }
    }
}
