/*
 * Shows the state of the latest recorded trip in a label inside the host layout's anchor, or a log
 * prompt when there is no trip. start registers the async handler and picks the state from
 * TrouteDao.latestTripId; stop unregisters it, so the two calls should be paired. For a paused
 * ride, a RideStatsCalculator job is requested and its result fills in the duration. The format
 * string used for both the initial text and the later duration is labelRes, which showTrouteState
 * chooses.
 */
package com.evdetor.mobile.views

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.database.TrouteDao
import app.resources2.AppUtils
import com.evdetor.mobile.activity.recording.RouteLoggingActivity
import com.evdetor.mobile.core.async.AsyncRequestHandler
import com.evdetor.mobile.core.async.jobs.RWAsyncJob
import com.evdetor.mobile.core.model.RWConvertBase
import com.evdetor.mobile.lib.jobs.RideStatsCalculator
import com.evdetor.mobile.lib.model.experiences.Experience
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId
import nl.snp.mobile.R

class RideInProgress(
    private val activity: Activity,
    rootView: View
) {
    /**
     * Optional: the ride button title is set only when the activity implements this.
     */
    interface ActivityTitleHost {
        fun setRideButtonTitle(titleRes: Int)
    }

    private var inProgressView: View? = null
    /**
     * Null when the layout has no anchor, and then every label update below does nothing.
     * Inflating with attachToRoot returns the anchor itself, so the label is the anchor's first
     * child.
     */
    private val label: TextView? = rootView.findViewById<ViewGroup>(R.id.v_in_progress_anchor)?.let {
        val label = LayoutInflater.from(activity).inflate(R.layout.view_ride_in_progress, it, true) as ViewGroup
        label.getChildAt(0) as TextView
    }

    private var labelRes = R.string.ride_in_progress

    /**
     * Stats results that arrive through this handler also end in showDuration.
     */
    private val dataSync = object: AsyncRequestHandler() {
        fun onRequestOk(c: RideStatsCalculator) = onStatsReady(c)
    }

    private fun showLogPrompt() {
        (activity as? ActivityTitleHost)?.setRideButtonTitle(R.string.log_route)
        inProgressView?.visibility = View.VISIBLE
        label?.visibility = View.GONE
    }

    private fun showTrouteState(id: TrouteLocalId) {
        inProgressView?.visibility = View.GONE
        label?.visibility = View.VISIBLE

        label?.setOnClickListener {
            if (Experience.Companion.active()) {
                RouteLoggingActivity.startRide(activity)
            } else {
                RouteLoggingActivity.startRideWithoutAutoStart(activity)
            }
        }

        // Paused rides keep the resume title; navigation and live recording use the return title.
        var returnLabel = R.string.resume_ride
        if (Experience.Companion.active()) {
            labelRes = R.string.return_to_navigation
            returnLabel = R.string.return_to_ride
        } else if (!AppUtils.getBooleanPref(activity, "com.evdetor.mobile.settings.IS_RECORDING", false)) {
            labelRes = R.string.ride_paused
            // Only a paused ride fetches stats; in the other branches the label keeps its
            // placeholder.
            dataSync.doRequest(RideStatsCalculator(id, -1.0, false).setSuccessCallback { job ->
                onJobDone(job as RideStatsCalculator?)
            })
        } else {
            labelRes = R.string.ride_in_progress
            returnLabel = R.string.return_to_ride
        }
        // The " - " format argument stands in the text until a duration arrives.
        label?.text = activity.getString(labelRes, " - ");

        (activity as? ActivityTitleHost)?.setRideButtonTitle(returnLabel)
    }

    private fun onStatsReady(calc: RideStatsCalculator) = showDuration(calc)
    private fun onJobDone(job: RideStatsCalculator?) = showDuration(job!!)

    /**
     * Formats with whichever labelRes the last showTrouteState call chose.
     */
    private fun showDuration(calc: RideStatsCalculator) {
        inProgressView?.visibility = View.GONE
        label?.visibility = View.VISIBLE
        label?.text = activity.getString(labelRes, RWConvertBase.getDuration(calc.intervals.duration, true, false, false))
    }

    fun start() {
        dataSync.register("com.evdetor.mobile.lib.metrics.NAV_AND_STATS")
        val tripId = TrouteDao.latestTripId
        if (tripId != null) {
            showTrouteState(tripId)
        } else {
            showLogPrompt()
        }
    }

    fun stop() {
        dataSync.unRegister()
    }

    /**
     * The log prompt view; until it is set, changes to its visibility are skipped.
     */
    fun setInProgressView(view: View?) {
        inProgressView = view
    }
}
