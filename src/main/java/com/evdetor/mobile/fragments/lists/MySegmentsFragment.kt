/*
 * Loads the signed-in user's segment matches and lists them, opening the detail screen for the
 * tapped match. loadItems runs the request on the IO dispatcher in the fragment's lifecycle scope.
 * It then switches to the main dispatcher to pass the matches to setItems, or calls refreshView
 * when there are no matches or the job has an error.
 */
package com.evdetor.mobile.fragments.lists

import androidx.lifecycle.lifecycleScope
import com.evdetor.mobile.activity.SegmentDetailActivity
import com.evdetor.mobile.actions.OfflineRetryableJobAction
import com.evdetor.mobile.adapter.MySegmentMatchAdapter
import com.evdetor.mobile.fragments.BaseListFragment
import com.evdetor.mobile.lib.jobs.net.segments.UsersSegmentMatchesResponse
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.SegmentMatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import nl.snp.mobile.R
import segments.UsersSegmentMatchesRequest

class MySegmentsFragment : BaseListFragment<SegmentMatch?>() {
    override fun loadItems() {
        lifecycleScope.launch(Dispatchers.IO) {
            val job = UsersSegmentMatchesRequest(Account.get().id).also {
                OfflineRetryableJobAction.create(it, actionHost)
            }

            // The child coroutine runs on the main thread for the UI update and belongs to
            // lifecycleScope, so it is cancelled along with the fragment's lifecycle.
            launch(Dispatchers.Main) {
                val resp = job.result2 as UsersSegmentMatchesResponse?
                val matches = resp?.matches
                if (matches != null && job.hasNoError()) {
                    setItems(matches)
                } else {
                    refreshView()
                }
            }
        }
    }

    override fun getEmptyTextResId(): Int? = R.string.my_segments_empty_text

    override fun createAdapter(things: List<SegmentMatch?>) = MySegmentMatchAdapter(activity, things)

    /**
     * The list type allows null entries; tapping one does nothing.
     */
    override fun onItemSelected(match: SegmentMatch?) {
        if (match != null) {
            val intent = SegmentDetailActivity.newIntent(match.getSlug(), match.getName())
            startActivity(intent)
        }
    }
}
