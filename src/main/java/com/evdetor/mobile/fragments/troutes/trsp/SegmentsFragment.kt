/*
 * Shows a troute's segment matches as a selectable list and mirrors the chosen match onto the
 * shared map view model as a highlighted track span. Each successful troute emission rebuilds the
 * adapter from its segment matches. Tapping a row writes a match id, or null to deselect, into
 * segmentMatchIdState. The fragment observes currentSegmentMatch to turn the match's start and end
 * point indices into distances for the map selection and to redraw the rows. Pausing clears both
 * the map selection and the chosen id.
 */
package com.evdetor.mobile.fragments.troutes.trsp

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.maps.prefs.RouteMapViewModel
import app.resources2.AppUtils
import app.ui.Outcome
import app.ui.binding.FragmentRecyclerBinding
import app.ui.list.ClickHolder
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.activity.TrouteShowViewModel
import com.evdetor.mobile.core.model.RWConvert
import com.evdetor.mobile.core.model.RWConvertBase
import com.evdetor.mobile.lib.model.tracks.TrackSpan
import com.evdetor.mobile.lib.model.troutes.TrouteSegmentMatch
import com.evdetor.mobile.lib.util.mapPair
import com.evdetor.mobile.lib.util.observe
import nl.snp.mobile.R

class SegmentsFragment : TrouteShowBaseFragment() {
    /**
     * Set in onCreateView and cleared in onDestroyView, so it is non-null only while the view
     * exists.
     */
    private var binding: FragmentRecyclerBinding? = null
    /**
     * Replaced on every successful troute emission, and null when that troute has no segment
     * matches.
     */
    private var adapter: SegmentMatchAdapter? = null

    // Shared with the parent fragment, or with the activity when there is no parent.
    private val viewModelOf: RouteMapViewModel by viewModels({ parentFragment ?: requireActivity() })

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val binding = FragmentRecyclerBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding keeps the fragment from holding the destroyed view hierarchy.
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // If the binding is missing, no observers are registered and the list stays empty.
        binding?.recycler?.let { recycler ->
            recycler.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
            DividerItemDecoration(requireContext(), RecyclerView.VERTICAL).also { divider ->
                AppUtils.getDrawable(R.drawable.divider_horizontal_1dp)?.let { divider.setDrawable(it) }
                recycler.addItemDecoration(divider)
            }

            // Only Success outcomes rebuild the list; other outcomes leave the current adapter in
            // place.
            viewModel.trouteFlow.observe(viewLifecycleOwner) {
                if (it is Outcome.Success) {
                    adapter = it.value.segmentMatches?.let { list -> SegmentMatchAdapter(list, viewModel) }
                    recycler.adapter = adapter
                }
            }

            viewModel.currentSegmentMatch.observe(viewLifecycleOwner) {
                val trackSpan = it?.let { segmentMatch ->
                    with (segmentMatch) {
                        val points = data.full.track.points
                        // Maps both point indices to the dist values of those points; for example,
                        // indices 10 and 42 give points[10].dist and points[42].dist as the span's
                        // start and end.
                        val mapPair = (match.startIndex to match.endIndex).mapPair { i ->
                            points[i].dist
                        }

                        // The span also carries the segment match itself as its third argument.
                        return@with TrackSpan(mapPair.first, mapPair.second, it)
                    }
                }

                // A null match produces a selection with a null span, which removes the highlight.
                viewModelOf.trackSelection.value = RouteMapViewModel.TrackSelection(trackSpan, true)
                // Redraws every row, because a selection change alters the background and
                // leaderboard visibility of both the old and the new row.
                adapter?.notifyDataSetChanged()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen clears the map highlight and the chosen match id.
        viewModelOf.trackSelection.value = RouteMapViewModel.TrackSelection(null, true)
        viewModel.segmentMatchIdState.value = null
    }

    private class SegmentMatchHolder(view: View, listener: (Int) -> Unit) : ClickHolder<Int>(view, listener) {
        private val nameView: TextView = view.findViewById(R.id.v_name)
        private val statsView: TextView = view.findViewById(R.id.v_stats)

        private val rideStatsView: View = view.findViewById(R.id.v_ride_stats)
        private val durationView: TextView = view.findViewById(R.id.v_dur_data)
        private val speedView: TextView = view.findViewById(R.id.v_speed_data)
        private val speedLabelView: TextView = view.findViewById(R.id.v_speed_label)
        private val rankView: TextView = view.findViewById(R.id.v_rank)
        private val leaderboardView: View = view.findViewById(R.id.v_show_leaderboard)

        /**
         * The click listener is registered only once in init, so it reads this field to open the
         * leaderboard of whatever item the recycled holder shows now.
         */
        private var boundMatch: TrouteSegmentMatch? = null

        init {
            leaderboardView.setOnClickListener {
                boundMatch?.let { match ->
                    itemView.context.apply {
                        startActivity(
                            AppUtils.newUriViewIntent(Uri.parse("rwgps://app/segments/${match.segmentId}"))
                        )
                    }
                }
            }
        }

        fun bind(pos: Int, item: TrouteSegmentMatch, selected: Boolean) {
            setItem(pos)
            boundMatch = item
            nameView.text = item.segmentTitle
            itemView.setBackgroundResource(if (selected) R.color.gray_E0 else R.color.white)

            // Builds a single stats line from distance, elevation gain and grade, rounded with
            // RoundType.One and suffixed with "%", separated by five spaces.
            listOf(
                RWConvertBase.getDistanceBig(item.distance),
                RWConvertBase.getDistanceSmall(item.eleGain),
                RWConvertBase.format(item.grade, RWConvertBase.RoundType.One) + "%"
            ).joinToString("     ").also { statsView.text = it }

            // The block is hidden only when all three values are null; otherwise a missing
            // duration shows "0:00" and a missing speed shows blank text.
            if (item.duration == null && item.avgSpeed == null && item.rank == null) {
                rideStatsView.visibility = View.GONE
            } else {
                rideStatsView.visibility = View.VISIBLE
            }

            item.duration?.let {
                durationView.text = RWConvertBase.getDuration(it.toLong(), false, false)
            } ?: run {
                durationView.text = "0:00"
            }

            item.avgSpeed?.let { speed ->
                RWConvert.getSpeedSplit(speed).let { (speed, units) ->
                    speedView.text = speed
                    speedLabelView.text = units
                }
            } ?: run {
                speedView.text = ""
                speedLabelView.text = ""
            }

            // Rank shows only when present, formatted through the rank_x string resource.
            item.rank?.let { rank ->
                rankView.visibility = View.VISIBLE
                rankView.text = rankView.context.getString(R.string.rank_x, rank.toString())
            } ?: run {
                rankView.visibility = View.GONE
            }

            // The leaderboard link appears only on the selected row.
            if (selected) {
                leaderboardView.visibility = View.VISIBLE
            } else {
                leaderboardView.visibility = View.GONE
            }
        }
    }

    private class SegmentMatchAdapter(
        var items: List<TrouteSegmentMatch>,
        val viewModel: TrouteShowViewModel,
    ) : RecyclerView.Adapter<SegmentMatchHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SegmentMatchHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.row_troute_segment_match, parent, false)
            // Clicking toggles selection: tapping the row equal to the current match writes null,
            // and tapping any other row writes that item's id.
            return SegmentMatchHolder(view) { pos ->
                items[pos].let { item ->
                    viewModel.segmentMatchIdState.value =
                        if (viewModel.currentSegmentMatch.value?.match == item) {
                            null
                        } else {
                            item
                        }?.id
                }
            }
        }

        override fun onBindViewHolder(holder: SegmentMatchHolder, position: Int) {
            val item = items[position]
            // Selection is computed from currentSegmentMatch at bind time, so rows change only
            // when the observer calls notifyDataSetChanged.
            holder.bind(
                position,
                item,
                viewModel.currentSegmentMatch.value?.match == item,
            )
        }

        override fun getItemCount() = items.size
    }
}
