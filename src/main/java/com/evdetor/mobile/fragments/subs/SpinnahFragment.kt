/*
 * Shows a set of stat tiles, each showing one ride or trip statistic in a user-chosen format, fed
 * by the shared trip-logging view model. onCreate subscribes to the recording state and the two
 * stats flows. onViewCreated builds one SpinnerManager per tile, either directly from the layout
 * or through a two-page pager. New results go to every tile whose format is not Duration. Duration
 * tiles are redrawn once a second while recording. A long press opens a format dialog, and its
 * answer is routed back by tile index into a stored preference, whose change triggers a redraw.
 */
package com.evdetor.mobile.fragments.subs

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.main.RWAppHelper
import com.evdetor.mobile.core.metrics.formatter.DataFormatter
import com.evdetor.mobile.dialog_fragment.DataFormatterDialogFragment
import com.evdetor.mobile.lib.util.observe
import com.evdetor.mobile.view_models.TripLoggingViewModel
import com.viewpagerindicator.CirclePageIndicator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import app.storage.FormatPreference
import app.storage.RecordMapContext
import app.storage.RecordingStateChecks
import nl.snp.mobile.R
import ride.stats.StatsBase

class SpinnahFragment : Fragment(), DataFormatterDialogFragment.DataFormatterListener {
    private var spinnerManagers: List<SpinnerManager> = listOf()
    private val viewModel: TripLoggingViewModel by activityViewModels()
    private var pendingJob: Job? = null

    override  fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.state.filterNotNull().observe(this) { onNewState(it) }
        viewModel.rideStatsFlow.filterNotNull().observe(this) { applyResult(it) }
        viewModel.tripFlow.filterNotNull().observe(this) { applyResult(it) }
    }

    private fun createSpinnerManagers(view: View, indexBase: Int): List<SpinnerManager> {
        // mapIndexedNotNull skips ids missing from the layout, but idx still counts positions in
        // SPINNER_IDS. So spinner3 on pager page 1 gets index 2 + 5 = 7.
        return SPINNER_IDS.mapIndexedNotNull { idx, id ->
            val vg = view.findViewById<ViewGroup>(id)
            vg?.let { SpinnerManager(it, idx + indexBase) }
        }
    }

    private fun onNewState(state: RecordMapContext.RecordMapState) {
        // Cancelling before the check stops the ticker when recording ends, and keeps repeated
        // recording states from stacking several loops.
        pendingJob?.cancel()
        if(RecordingStateChecks.isRecording(state)) {
            pendingJob = lifecycleScope.launch(Dispatchers.Main) {
                while (isActive) {
                    // update only duration formatters durring an active trip
                    refreshDurationSpinners()
                    delay(1000)
                }
            }
        }
    }

    private fun applyResult(result: StatsBase) {
        // Duration tiles are skipped here and left to the ticker in onNewState.
        spinnerManagers.filter { it.isFormattable() }.forEach { it.bindValues(result) }
    }

    private fun refreshDurationSpinners() {
        // Uses the latest rideStatsFlow value, even when refreshing because a tripFlow result
        // arrived.
        spinnerManagers.filter { it.getFormatter()  == DataFormatter.Duration }
            .forEach { it.bindValues(viewModel.rideStatsFlow.value) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Only instances made by createInstance carry this flag, so only they get the big layout.
        val layout = if(arguments?.getBoolean("command") == true) {
            R.layout.fragment_spinnah_big
        } else {
            R.layout.fragment_spinnah
        }
        return inflater.inflate(layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val viewPager = view.findViewById<ViewPager?>(R.id.v_pager)
        if(viewPager != null) {
            // spinnerManagers becomes the adapter's live mutable list. It can be empty at this
            // point and fills as the pager instantiates pages.
            context?.let { context ->
                val adapter = SpinnerPagerAdapter(context, 2)
                this.spinnerManagers = adapter.getManagers()
                viewPager.adapter = adapter
            }
            view.findViewById<CirclePageIndicator>(R.id.v_page_indicator)
                .setViewPager(viewPager)
        } else {
            // Without a pager, tile indices start at 0 and follow SPINNER_IDS order.
            spinnerManagers = createSpinnerManagers(view, 0)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the managers, since their views and viewLifecycleOwner observers belong to the
        // destroyed view.
        this.spinnerManagers = listOf()
    }

    override fun onFormatterSelected(newFormatter: DataFormatter, idx: Int) {
        // If no current manager has this index, for example because its pager page was destroyed,
        // the choice is not saved.
        spinnerManagers.firstOrNull { it.getIndex() == idx }
            ?.setFormatter(newFormatter)
    }

    companion object {
        fun createInstance(): SpinnahFragment {
            return SpinnahFragment().apply {
                arguments = Bundle(1).apply {
                    putBoolean("command", true)
                }
            }
        }

        private val SPINNER_IDS = listOf(
            R.id.spinner1, R.id.spinner2,
            R.id.spinner3, R.id.spinner4,
            R.id.spinner5, R.id.spinner6,
            R.id.spinner7, R.id.spinner8,
        )
    }

    private inner class SpinnerPagerAdapter(context: Context, private val count: Int): PagerAdapter() {
        private val inflater = LayoutInflater.from(context)
        private val managers = mutableListOf<SpinnerManager>()
        override fun getCount(): Int = count

        override fun isViewFromObject(view: View, other: Any): Boolean = (view === other)

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = inflater.inflate(R.layout.fragment_spinnah_small, container, false)
            // Each page's tile indices start at position times 5, so page 1 begins at 5.
            val spins = createSpinnerManagers(view, position * 5)
            // The tag keeps this page's managers so destroyItem removes exactly those from the
            // shared list.
            view.tag = spins
            managers.addAll(spins)

            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, other: Any) {
            val view = other as View
            @Suppress("UNCHECKED_CAST")
            managers.removeAll(view.tag as List<SpinnerManager>)
            container.removeView(view)
        }

        fun getManagers(): List<SpinnerManager> {
            return managers
        }
    }

    private inner class SpinnerManager(root: ViewGroup, private val index: Int): View.OnLongClickListener {
        private val titleView: TextView = root.findViewById(R.id.title)
        private val dataView: TextView = root.findViewById(R.id.data)
        private val unitsView: TextView = root.findViewById(R.id.units)

        /**
         * The stored formatter is keyed by the tile index, so a tile with the same index in either
         * layout shares the same choice.
         */
        private val formatter = FormatPreference(index)

        init {
            root.setOnLongClickListener(this)
            // Reading viewLifecycleOwner means a manager may only be built while the fragment has
            // a view, as in onViewCreated and instantiateItem. Both observers rebind with the
            // current ride stats.
            formatter.getFormatterLiveData().observe(viewLifecycleOwner) {
                bindValues(viewModel.rideStatsFlow.value)
            }
            RWAppHelper.instance.getPrefs().get(R.string.pref_use_metric).observe(viewLifecycleOwner) {
                bindValues(viewModel.rideStatsFlow.value)
            }
        }

        fun bindValues(result: StatsBase?) {
            val d = formatter.formatFor(result)
            // A non-primary value is written only when the title is still empty, that is on the
            // first bind. Afterwards the last shown value stays on screen.
            if(d.isPrimary || titleView.text.isNullOrEmpty()) {
                dataView.text = d.text
                unitsView.text = d.suffix
                titleView.setText(formatter.getFormatter().spinnerLabelRes)
            }
        }

        override fun onLongClick(view: View): Boolean {
            // The tag passed here is the fragment's tag. The dialog's own tag includes the tile
            // index, so each tile gets its own dialog tag.
            DataFormatterDialogFragment.newInstance(getFormatter(), index, tag)
                .show(parentFragmentManager, "SDFType$index")
            return true
        }

        fun getIndex(): Int = index

        fun getFormatter() = formatter.getFormatter()

        fun setFormatter(newFormatter: DataFormatter) {
            // Saving updates the preference LiveData observed in init, which redraws the tile.
            formatter.saveFormatter(newFormatter)
        }

        /**
         * Duration is the one format excluded from applyResult.
         */
        fun isFormattable() = formatter.getFormatter()  != DataFormatter.Duration
    }
}
