/*
 * Shows a list of route cues, keeps the current cue highlighted and scrolled into view, and shares
 * the chosen cue's location with a map view model. Cue lists come in two ways: from a shared view
 * model flow, and from navigation jobs that a request handler delivers while the fragment is
 * resumed. Both paths refill one backing list that the adapter reads directly, then call
 * notifyDataSetChanged. The cues and map view models are scoped to the parent fragment when there
 * is one, and otherwise to the activity, so that owner sees the same state.
 */
package com.evdetor.mobile.fragments.subs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.AdapterView.OnItemClickListener
import android.widget.ListView

import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel

import app.jobs2.NoopJob
import app.maps.prefs.RouteMapViewModel

import com.evdetor.mobile.activity.recording.RouteLoggingActivity
import com.evdetor.mobile.adapter.CueAdapter
import com.evdetor.mobile.core.async.AsyncRequestHandler
import com.evdetor.mobile.lib.jobs.NavJob
import com.evdetor.mobile.lib.jobs.events.LoggingEvent
import com.evdetor.mobile.lib.model.tracks.Cue
import com.evdetor.mobile.lib.util.observe

import kotlinx.coroutines.flow.MutableStateFlow

import nl.snp.mobile.R

class CuesFragment : Fragment(), OnItemClickListener {
    class CuesViewModel : ViewModel() {
        val cues: MutableStateFlow<List<Cue>?> = MutableStateFlow(null)
    }

    /**
     * Scoped to the parent fragment or activity, so a cue list pushed by that owner reaches this
     * fragment.
     */
    private val cuesViewModel: CuesViewModel by viewModels(
        ownerProducer = { parentFragment ?: requireActivity() }
    )

    private val mapViewModel: RouteMapViewModel by viewModels(
        ownerProducer = { parentFragment ?: requireActivity() }
    )

    private var adapter: CueAdapter? = null
    private var listView: ListView? = null

    /**
     * Backing list handed to the adapter; it is changed in place, so the adapter always reads its
     * current contents.
     */
    private val cues = arrayListOf<Cue>()
    /**
     * Index of the highlighted cue; -1 means none has been chosen yet.
     */
    private var selectedPosition: Int = -1
    /**
     * NavJob results update the highlight and distances, while NoopJob results clear distance
     * data.
     */
    private val dataSync: AsyncRequestHandler = object : AsyncRequestHandler() {
        fun onRequestOk(job: NavJob) {
            onLoggingStateChanged(job)
        }

        fun onRequestOk(job: NoopJob) {
            resetAdapter()
        }
    }

    /**
     * This finds the first (LAST) index of difference between the two lists, so the cue list can be scrolled
     * to that position when a change occurs
     * @param old first cue list
     * @param new second cue list
     * @return first (LAST) index of difference between the two, counted against the size of the first list. NULL if no difference.
     */
    private fun findFirstChangedIndex(old:List<Cue>?,
                                        new:List<Cue>):Int? {
        if(old == null)
            return null

        var i = 0
        // Walks both lists from the end; zip stops at the shorter list, so lists that only differ
        // in length past that point give null. Example: [a,b,c] vs [a,b,x] differ at i=0 and
        // return 2.
        for (it in old.reversed().asSequence().zip(new.reversed().asSequence())) {
            // Cues are compared only by hashCode.
            if(it.first.hashCode() != it.second.hashCode())
                return old.size - 1 - i
            i += 1
        }

        return null
    }

    private fun resetAdapter() {
        // Uses the same values as the off-course case in onLoggingStateChanged: a rollover of -1.0
        // and no distances.
        adapter?.setRolloverDistance(-1.0)
        adapter?.setDistances(null)
        adapter?.notifyDataSetChanged()
    }

    private fun onLoggingStateChanged(job: NavJob) {
        // Only a route-logging host gets navigation updates handled here.
        if (activity !is RouteLoggingActivity)
            return

        // The list is reloaded only when the count changes, so a same-length route with edited
        // cues keeps the old entries.
        if(cues.size != job.navigationEngine.cues.size)
            setCues(job.navigationEngine.cues)

        // These defaults are kept when there is no navData or the user is off course, which clears
        // the distance display.
        var rollover = -1.0
        var distances: List<Double>? = null

        job.navData?.let { navData ->
            if (!navData.offCourse) {
                // Highlighting and scrolling happen only when the cue index moves, so repeated
                // updates do not restart the scroll.
                if (navData.cueIndex != selectedPosition) {
                    selectedPosition = navData.cueIndex
                    adapter?.setHighlightedPosition(selectedPosition)
                    scrollToPosition(selectedPosition)
                }

                rollover = navData.accuracy
                distances = navData.nearest.cueDistances
            }
        }

        adapter?.setRolloverDistance(rollover)
        adapter?.setDistances(distances)
        adapter?.notifyDataSetChanged()
    }

    private fun setCues(newCues: List<Cue>?) {
        // This runs before clear(), because the comparison reads the old contents. The incoming
        // list is passed first, so the index counts against the new list, and a null list gives no
        // scroll.
        val firstChanged = findFirstChangedIndex(newCues, cues)
        cues.clear()

        newCues?.let {
            cues.addAll(newCues)
            adapter?.notifyDataSetChanged()
        }

        firstChanged?.let {
            scrollToPosition(firstChanged)
        }
    }

    override fun onResume() {
        super.onResume()

        // Listens until onPause unregisters. A route-logging host is asked to rebroadcast so the
        // current state arrives without waiting for the next update.
        dataSync.register("com.evdetor.mobile.lib.metrics.NAV_AND_STATS")

        if (activity is RouteLoggingActivity) {
            dataSync.doRequest(
                LoggingEvent(LoggingEvent.Type.Rebroadcast))
        }
    }

    override fun onPause() {
        dataSync.unRegister()
        // Clears the map selection, so a tapped cue does not stay selected after leaving this
        // screen.
        mapViewModel.selectedLocation.value = null
        super.onPause()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Cue lists published to the shared view model replace the displayed list through setCues.
        cuesViewModel.cues.observe(this) { cues ->
            setCues(cues)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_cues, container, false)

        val adapter = CueAdapter(requireActivity(), cues)

        // Restores the highlight when the view is rebuilt after a cue was already selected.
        if(selectedPosition > -1) {
            adapter.setHighlightedPosition(selectedPosition)
        }

        this.adapter = adapter

        val listView = v.findViewById<ListView>(R.id.cues_list)
        listView.adapter = adapter
        listView.onItemClickListener = this
        ViewCompat.setNestedScrollingEnabled(listView, true)
        this.listView = listView

        return v
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // The position indexes the backing list directly, since the adapter shows that same list.
        val cue = cues[position]
        mapViewModel.selectedLocation.value = cue.latLng
    }

    private fun scrollToPosition(position: Int) {
        // Does nothing before onCreateView has run; offset 0 puts the row at the top of the list.
        listView?.smoothScrollToPositionFromTop(position, 0)
    }
}
