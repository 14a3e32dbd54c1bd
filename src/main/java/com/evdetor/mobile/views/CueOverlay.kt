/*
 * Shows the current navigation cue over other content, either as a full panel (cueFull) or a
 * one-line collapsed strip (cueCollapsed), plus an optional external next-cue view. Setting
 * lastData, lastPaused or the private collapsed flag runs refresh. refresh picks a display path
 * from the NavData, then hides whichever panels that path did not show. Tapping toggles collapsed,
 * or requests a reroute while off course. The dismiss and repeat buttons send navigation engine
 * events.
 */
package com.evdetor.mobile.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.view.ViewCompat
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleObserver
import com.evdetor.mobile.core.model.RWConvert
import com.evdetor.mobile.core.model.RWConvertBase
import com.evdetor.mobile.lib.jobs.events.RWNavEngineEvent
import com.evdetor.mobile.lib.model.tracks.Cue
import com.evdetor.mobile.lib.nav.NavData
import com.evdetor.mobile.lib.util.postDelayedAction
import com.evdetor.mobile.service.RWLoggingService
import nav.cues.assetId
import nav.cues.smallAssetId
import app.ui.binding.CueViewBinding
import logging.Logger2
import nl.snp.mobile.R

class CueOverlay @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : RelativeLayout(context, attrs, defStyle), LifecycleObserver {
    private val binding: CueViewBinding

    /**
     * Latest navigation snapshot; null hides the whole overlay.
     */
    var lastData: NavData? = null
        set(value) {
            field = value
            refresh()
        }

    /**
     * Only read when the full cue is shown: true hides the external next-cue view.
     */
    var lastPaused: Boolean = false
        set(value) {
            field = value
            refresh()
        }

    /**
     * Flipped by taps; picks the collapsed strip over the full panel.
     */
    private var collapsed: Boolean = false
        set(value) {
            field = value
            refresh()
        }

    /**
     * Optional view outside this layout, supplied once through setNextCueView.
     */
    private var nextCueView: View? = null

    init {
        inflate(context, R.layout.view_cue_overlay, this)
        // children.first() is the root just inflated, so this assumes the overlay had no child
        // before inflate.
        binding = CueViewBinding.bind(children.first())

        setOnClickListener { toggleCollapsed() }

        binding.dismiss.setOnClickListener { onDismissClick() }
        binding.dismissCollapsed.setOnClickListener { onDismissClick() }
        // Asks the navigation engine to announce the current cue again.
        binding.repeat.setOnClickListener {
            RWNavEngineEvent(RWNavEngineEvent.NavEngineEvent.ReAnnounce)
                .setTag("com.evdetor.mobile.lib.metrics.NAV_AND_STATS")
                .enqueue()
        }

        ViewCompat.setElevation(this, 8f)
    }

    private fun refresh() {
        val data = lastData
        if (data == null) {
            hide()
            return
        }

        val cue = data.cue
        // Both flags start from the collapsed-strip case, and each branch clears what it does not
        // show. For example, off course, not at finish and not collapsed leaves showingFullCue
        // true and showingCollapsedCue false, so only cueCollapsed is hidden below.
        var showingFullCue = false
        var showingCollapsedCue = true
        // Off course at the finish hides both panels but leaves the overlay's own visibility as it
        // was.
        if (data.offCourse) {
            if (data.atFinish) {
                showingCollapsedCue = false
            } else if (collapsed) {
                showOffCourseNext()
            } else {
                showOffCourse(data.cueDistance, data.distanceFromStart, data.distanceToNext)
                showingFullCue = true
                showingCollapsedCue = false
            }
        } else if (cue == null || data.cueState == NavData.CueState.Final) {
            showingCollapsedCue = false
        } else if (collapsed) {
            showCue(cue)
        } else {
            showCueDetails(cue, data.heading, data.activeCue, data.announceEnabled)
            showingFullCue = true
            showingCollapsedCue = false
        }

        if (!showingFullCue) {
            hideCue()
        }

        if (!showingCollapsedCue) {
            hideNextCue()
        }
    }

    /**
     * refresh passes cueDistance, distanceFromStart and distanceToNext in that order. The first
     * and third are shown as cardinal directions, the second as a distance.
     */
    private fun showOffCourse(bearing: Double, offCourseDistance: Double, currentBearing: Double) {
        binding.icon.setImageResource(R.drawable.ic_dir_danger)
        binding.dismiss.isVisible = true
        binding.routeBack.isVisible = true
        binding.repeat.isVisible = false
        binding.note.setText(R.string.off_course)

        // A second argument of zero or less hides the distance line.
        if (offCourseDistance > 0.0) {
            binding.distance.isVisible = true
            val routeBearing = RWConvert.convertCardinal(bearing)
            val currentCardinal = RWConvert.convertCardinal(currentBearing)
            val split = RWConvertBase.getLocalizedDistanceRolloverSplit(
                offCourseDistance, RWConvertBase.RoundType.NoDecimals, RWConvertBase.RoundType.One)
            // Newlines in the formatted string are replaced so the text stays on one line.
            binding.distance.text = context.getString(
                R.string.off_course_long, routeBearing, split[0], split[1], currentCardinal).replace("\n", " ")

        } else {
            binding.distance.isVisible = false
        }

        nextCueView?.isVisible = false
        isVisible = true
        binding.cueFull.isVisible = true
    }

    private fun hideCue() {
        binding.cueFull.isVisible = false
        nextCueView?.isVisible = false
    }

    private fun hideNextCue() {
        binding.cueCollapsed.isVisible = false
    }

    /**
     * Collapsed strip for a normal cue, without a dismiss button.
     */
    private fun showCue(cue: Cue) {
        binding.iconCollapsed.setImageResource(cue.smallAssetId)
        binding.noteCollapsed.text = cue.note
        binding.dismissCollapsed.isVisible = false
        isVisible = true
        binding.cueCollapsed.isVisible = true
    }

    /**
     * Unlike showCue, the off-course strip keeps its dismiss button.
     */
    private fun showOffCourseNext() {
        binding.iconCollapsed.setImageResource(R.drawable.ic_next_dir_danger)
        binding.noteCollapsed.text = context.getString(R.string.off_course)
        binding.dismissCollapsed.isVisible = true
        isVisible = true
        binding.cueCollapsed.isVisible = true
    }

    /**
     * refresh passes data.heading as distanceCurrent, data.activeCue as nextCue and
     * data.announceEnabled as repeatable.
     */
    private fun showCueDetails(cue: Cue, distanceCurrent: Double, nextCue: Cue?, repeatable: Boolean) {
        binding.dismiss.isVisible = false
        binding.routeBack.isVisible = false
        binding.repeat.isVisible = true
        binding.distance.isVisible = true

        val split = RWConvertBase.getLocalizedDistanceRolloverSplit(distanceCurrent,
            RWConvertBase.RoundType.NoDecimals,
            RWConvertBase.RoundType.One
        )

        binding.distance.text = context.getString(R.string.distance_to, split[0], split[1])
        binding.icon.setImageResource(cue.assetId)
        binding.iconCollapsed.setImageResource(cue.assetId)
        binding.note.text = cue.note

        nextCueView?.apply {
            // refresh only calls this when collapsed is false. So the view shows exactly when
            // nextCue is non-null and lastPaused is false.
            visibility = if (nextCue != null && !collapsed && !lastPaused) {
                findViewById<ImageView>(R.id.v_next_icon).setImageResource(nextCue.smallAssetId)
                VISIBLE
            } else {
                GONE
            }
        }

        isVisible = true
        binding.cueFull.isVisible = true
        // Overrides the false set at the top: the dismiss button's final visibility follows
        // repeatable.
        binding.dismiss.isVisible = repeatable
    }

    /**
     * While off course, a tap asks the logging service's navigation for a reroute, if service,
     * thread and navigation all exist, and collapsed is left unchanged.
     */
    fun toggleCollapsed() {
        val data = lastData
        if (data != null && data.offCourse) {
            val service = RWLoggingService.getInstance()
            val loggerThread = service?.loggerThread
            loggerThread?.navigation?.startReroute()
        } else {
            collapsed = !collapsed
        }
    }

    /**
     * Hides only the overlay and next-cue view; panel visibility is set again by the next refresh
     * that shows something.
     */
    fun hide() {
        isVisible = false
        nextCueView?.isVisible = false
    }

    /**
     * Setting lastData to null runs refresh, which calls hide again.
     */
    fun reset() {
        hide()
        lastData = null
    }

    /**
     * Only the first call takes effect; later calls are logged and ignored. The view gets the same
     * tap behavior as the overlay.
     */
    fun setNextCueView(view: View) {
        if (nextCueView != null) {
            Logger2.warn("setNextCueView: nextCueView can only be set once")
            return
        }
        nextCueView = view
        view.setOnClickListener { toggleCollapsed() }
    }

    /**
     * With announcements on, the engine is popped first and the overlay hides 500 ms later on the
     * dismiss button's handler. Otherwise it hides at once.
     */
    private fun onDismissClick() {
        val data = lastData
        if (data != null && data.announceEnabled) {
            val service = RWLoggingService.getInstance()
            val loggerThread = service?.loggerThread
            loggerThread?.navigation?.popEngine(true)

            binding.dismiss.handler.postDelayedAction(500) { dismissOffCourse() }
        } else {
            dismissOffCourse()
        }
    }

    private fun dismissOffCourse() {
        hide()
        RWNavEngineEvent(RWNavEngineEvent.NavEngineEvent.DismissOffCourse).enqueue()
    }
}
