/*
 * Loading runs in two stages through the view model: onCreate asks for the segment, and the
 * segment observer, on each SegmentReady, asks for the matches of the current type (Best when none
 * is chosen yet). Both states are observed with the view's lifecycle, so each new view registers
 * its observers again and refills the title, list and shade. The menu reads currentMatchType to
 * check its item and calls fetchMatches directly, which skips the segment stage.
 */
package com.evdetor.mobile.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.viewModels
import app.track.ExtraKeys
import com.evdetor.mobile.activity.SegmentDisplayActivity
import com.evdetor.mobile.adapter.SegmentMatchListAdapter
import com.evdetor.mobile.fragments.SegmentDetailViewModel.MatchType
import nl.snp.mobile.R

/**
 * A segment's leaderboard: the segment (by the id or slug in the arguments) loads first, then its
 * matches, best efforts by default; the menu switches between best, friends and all, and opens the segment's map.
 */
class SegmentDetailFragment : BaseFragment() {

    private val viewModel: SegmentDetailViewModel by viewModels()

    /**
     * Read lazily on first use; requireArguments and the !! make it throw when the arguments or
     * their EXTRA_ID are missing.
     */
    private val segmentId by lazy { requireArguments().getString(ExtraKeys.EXTRA_ID)!! }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Fetched in onCreate, not onCreateView, so a new view for the same fragment does not
        // start another segment load.
        viewModel.fetchSegment(segmentId, actionHost)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_segment_detail, container, false)
        val title = view.findViewById<TextView>(R.id.v_segment_title)
        val list = view.findViewById<ListView>(R.id.v_segment_matches)

        viewModel.segmentState.observe(viewLifecycleOwner) { state ->
            when (state) {
                is SegmentDetailViewModel.SegmentReady -> {
                    hideProgress("loadingSegment")
                    title.text = state.segment.title
                    activity?.title = state.segment.title
                    // Runs on every SegmentReady this observer receives, so the matches load again
                    // whenever the segment state is delivered.
                    viewModel.fetchMatches(viewModel.currentMatchType ?: MatchType.Best, actionHost)
                }
                is SegmentDetailViewModel.ViewState.Loading -> showProgress("loadingSegment")
                else -> hideProgress("loadingSegment")
            }
        }
        viewModel.matchesState.observe(viewLifecycleOwner) { state ->
            when (state) {
                is SegmentDetailViewModel.MatchesReady -> {
                    hideProgress("loadingMatches")
                    list.adapter = SegmentMatchListAdapter(requireActivity(), state.matches)
                    // Rebuilds the menu so onCreateOptionsMenu checks the item of currentMatchType
                    // again.
                    activity?.invalidateOptionsMenu()
                }
                is SegmentDetailViewModel.ViewState.Loading -> showProgress("loadingMatches")
                else -> hideProgress("loadingMatches")
            }
        }
        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.segment_detail, menu)
        // Types without an item in this menu are skipped; while there is no current type, no item
        // is checked.
        MatchType.values().forEach { type ->
            menu.findItem(type.menuRes)?.isChecked = type == viewModel.currentMatchType
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.show_map) {
            // Does nothing until the segment has loaded, but the tap is still consumed.
            viewModel.segment?.let { SegmentDisplayActivity.start(requireActivity(), it) }
            return true
        }
        val type = MatchType.values().firstOrNull { it.menuRes == item.itemId }
            ?: return super.onOptionsItemSelected(item)
        viewModel.fetchMatches(type, actionHost)
        return true
    }

    companion object {
        @JvmStatic
        fun newInstance(extras: Bundle?): SegmentDetailFragment =
            SegmentDetailFragment().apply { arguments = extras }
    }
}
