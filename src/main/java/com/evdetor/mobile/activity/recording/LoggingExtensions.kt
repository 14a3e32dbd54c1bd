/*
 * Extension functions on RouteLoggingActivity that drive the recording screen's status banner,
 * close the activity on finish events and start map tracking. resolveBannerState turns a recording
 * state change into a BannerState, and setBannerState draws it. A pending auto-hide Runnable is
 * kept in the banner view's tag, so a later call can cancel it before showing a new banner.
 * handleFinishRequest and setupTracking launch coroutines bound to the activity lifecycle that
 * read and write the activity's view models.
 */
package com.evdetor.mobile.activity.recording

import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.evdetor.mobile.core.model.TrackPoint
import com.evdetor.mobile.fragments.maps.RWMap
import com.evdetor.mobile.managers.ElevationProfileViewModel
import kotlinx.coroutines.isActive
import logging.Logger2
import nl.snp.mobile.R
import app.resources2.AppUtils
import app.storage.RecordMapContext
import app.storage.RecordingStateChecks

/**
 * Branches are checked in order, so WARMUP, AUTO_PAUSED and BAD_GPS map straight to their banners
 * whatever the previous state was; any state not matched here returns null, which hides the
 * banner.
 */
internal fun RouteLoggingActivity.resolveBannerState(oldState: RecordMapContext.RecordMapState?, state: RecordMapContext.RecordMapState): BannerState? {
    return when {
        state == RecordingStateChecks.WARMUP -> BannerState.Warmup
        state == RecordingStateChecks.AUTO_PAUSED -> BannerState.AutoPaused
        state == RecordingStateChecks.BAD_GPS -> BannerState.BadGps
        (state == RecordingStateChecks.AUTO_PAUSED) -> BannerState.AutoPaused
        else -> {
            when {
                // Ready appears only on the change out of WARMUP into a recording state, e.g.
                // WARMUP then recording gives Ready, but recording followed by the same recording
                // state gives null.
                RecordingStateChecks.isRecording(state) && oldState == RecordingStateChecks.WARMUP && state != RecordingStateChecks.WARMUP -> BannerState.Ready
                else -> {
                    null
                }
            }
        }
    }
}

// Lazily resolves the view model from this activity's view model store
@Suppress("UNCHECKED_CAST")
internal fun RouteLoggingActivity.getElevationViewModel() =
    ElevationProfileViewModel.Companion.ViewModelLazy(
        ElevationProfileViewModel::class as kotlin.reflect.KClass<ElevationProfileViewModel<TrackPoint>>,
        TrackPoint::class,
        { null },
        { viewModelStore }
    )

/**
 * A null state hides the banner and returns before the pending hide task is removed.
 */
internal fun RouteLoggingActivity.setBannerState(state: BannerState?) {
    if (state == null) {
        bannerLayout.visibility = View.GONE
        return
    }

    // clear any auto-Hide
    bannerHideTask?.let { bannerLayout.removeCallbacks(it) }

    bannerLayout.visibility = View.VISIBLE

    bannerLayout.setBackgroundResource(state.color)

    val textview: TextView = bannerLayout.findViewById(R.id.v_banner_text)
    val subtextview: TextView = bannerLayout.findViewById(R.id.v_banner_subtext)
    textview.setText(state.text)
    // With a subtext the banner aligns bottom-left and shows both lines; without one the text is
    // centred and the subtext view is hidden.
    state.subText?.let {
        bannerLayout.gravity = Gravity.BOTTOM or Gravity.LEFT
        subtextview.visibility = View.VISIBLE
        subtextview.setText(it)
    } ?: run {
        bannerLayout.gravity = Gravity.CENTER
        subtextview.visibility = View.GONE
    }

    // Auto-hide the banner after delay, if required.
    if (state.autoHide) {
        val task = Runnable { hideBanner() }
        bannerHideTask = task
        // The banner hides itself 5000 ms after being shown, unless a newer setBannerState call
        // removes this task first.
        bannerLayout.postDelayed(task, 5000)
    }
}

/**
 * Clearing the tag means a later setBannerState finds no stale task to remove.
 */
private fun RouteLoggingActivity.hideBanner() {
    bannerHideTask = null
    bannerLayout.visibility = View.GONE
}

/**
 * An extension property has no backing field, so the Runnable lives in the banner view's tag under
 * R.id.v_banner; the safe cast gives null when the tag holds anything else.
 */
private var RouteLoggingActivity.bannerHideTask: Runnable?
    get() = bannerLayout.getTag(R.id.v_banner) as? Runnable
    set(value) {
        bannerLayout.setTag(R.id.v_banner, value)
    }

// Finishes the activity whenever a finish request arrives
internal fun RouteLoggingActivity.handleFinishRequest()
{
    // launchWhenResumed suspends the loop while the activity is not resumed, so a queued event
    // finishes the activity only once it is resumed.
    lifecycleScope.launchWhenResumed {
        while ( this.isActive )
        {
            // The event payload is discarded; each received event calls finish.
            tripViewModel.events.receive()
            finish()
        }
    }
}

internal fun RouteLoggingActivity.setupTracking() {
    lifecycleScope.launchWhenCreated {
        Logger2.debug("setupTracking")
        // Registers this activity as the map's track status holder.
        mapViewModel.trackStatus.value = this@setupTracking
        mapViewModel.locationButtonEnabled.value = true
        // A preferred mode is applied only while tracking is Disabled, so a mode that is already
        // active is kept.
        if (mapViewModel.trackingMode.value == RWMap.TrackingMode.Disabled) {
            // The stored ordinal is mapped back to a TrackingMode. An out-of-range value such as
            // 99 gives null from getOrNull and falls back to Follow, and CompassOnly is also
            // replaced by Follow.
            val preferredMode = AppUtils.readIntPrefApp(
                "com.evdetor.mobile.settings.LAST_TRACKING_MODE",
                RWMap.TrackingMode.Follow.ordinal
            )
                .let { RWMap.TrackingMode.values().getOrNull(it) }
                .let { if (it == RWMap.TrackingMode.CompassOnly) RWMap.TrackingMode.Follow else it }
                ?: RWMap.TrackingMode.Follow

            Logger2.debug("setupTracking: switching to $preferredMode")
            mapViewModel.trackingMode.value = preferredMode
        }
    }
}
