/*
 * Runs the recording screen's guided intro, a series of highlighted views with titles and
 * descriptions driven by ShowIntroAction. The seen flag is an enum preference that moves from
 * Unseen to InProgress when the overlay starts and to Seen on a step change. maybeShowIntro starts
 * the overlay only while the flag is Unseen. showStockIntroAndFinish loads a bundled ride into the
 * screen and moves the camera to its first location. It then runs the intro and sends a finish
 * event, which handleFinishRequest consumes.
 */
package com.evdetor.mobile.activity.recording

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.evdetor.mobile.views.HilightView
import app.intro.IntroInfo
import app.intro.ShowIntroAction
import kotlinx.coroutines.launch
import logging.Logger2
import app.maps.prefs.CameraMove
import nl.snp.mobile.R
import app.resources2.AppUtils
import stats.RideStatsCalculator
import app.storage.RecordingStateChecks
import app.ui.Padding

private fun showIntroOverlay(activity: RouteLoggingActivity, finishAfter: Boolean) {
    // The flag is written as InProgress before the overlay starts, so an interrupted intro is not
    // shown again by maybeShowIntro, which checks only for Unseen.
    AppUtils.writeEnumPrefApp("com.evdetor.mobile.settings.RECORDING_INTRO_SEEN", IntroState.InProgress)

    ShowIntroAction(activity.getActionHost(), object : IntroInfo {
        // Steps in display order. Each one names the view id to highlight, with an optional
        // padding in dp around the highlight.
        private val items: List<RecordingIntroItem> = listOf(
            RecordingIntroItem(
                descriptionRes = R.string.ri_text_3,
                titleRes = R.string.ri_title_3,
                views = R.id.v_tab_content,
                padding = Padding.ofDp(-5, -5, 5, 5),
            ),
            RecordingIntroItem(
                descriptionRes = R.string.ri_text_4,
                titleRes = R.string.ri_title_4,
                views = R.id.v_page_indicator,
                padding = Padding.ofDp(left = -8, right = 5),
            ),
            RecordingIntroItem(
                descriptionRes = R.string.ri_text_6,
                titleRes = R.string.ri_title_6,
                views = R.id.v_expand,
            ),
            RecordingIntroItem(
                descriptionRes = R.string.ri_text_5,
                titleRes = R.string.ri_title_5,
                views = R.id.track_heading,
                iconRes = 48
            ),
            RecordingIntroItem(
                descriptionRes = R.string.ri_text_2,
                titleRes = R.string.ri_title_2,
                views = R.id.playpause,
            )
        )

        override fun getSteps(): List<RecordingIntroItem> = items

        // Every step change writes Seen, clears the stock-intro flag and the recording state, and
        // when finishAfter is set sends a finish event through trySend, which does not suspend.
        override fun onStepChanged(root: View?, step: ShowIntroAction.IntroStep?) {
            AppUtils.writeEnumPrefApp("com.evdetor.mobile.settings.RECORDING_INTRO_SEEN", IntroState.Seen)

            activity.tripViewModel.stockIntroRunning.value = false
            activity.tripViewModel.recordingState.value = null

            if (finishAfter) activity.tripViewModel.events.trySend(Unit)
        }

        override fun findHighlight(rootView: View): HilightView =
            rootView.findViewById(R.id.v_highlight)
    }).start()
}

fun RouteLoggingActivity.maybeShowIntro() {
    val introSeen = AppUtils.readEnumPrefApp("com.evdetor.mobile.settings.RECORDING_INTRO_SEEN", IntroState.Unseen)

    if (introSeen == IntroState.Unseen) {
        showIntroOverlay(this, false)
    }
}

fun RouteLoggingActivity.showStockIntroAndFinish() {
    // This guard stops a second stock intro while one is running; onStepChanged clears the flag
    // again.
    if (tripViewModel.stockIntroRunning.value == true) {
        Logger2.debug("showStockIntroAndFinish: already showing intro - bailing")
        return
    }

    tripViewModel.stockIntroRunning.value = true

    // The screen is switched to the STOCK_INTRO state before the bundled ride loads.
    tripViewModel.recordingState.value = RecordingStateChecks.STOCK_INTRO

    lifecycleScope.launch {
        // Ride data comes from the raw resource stock_ride and is loaded inside the coroutine
        // before the screen is updated with it.
        val stockRideService = RideStatsCalculator(R.raw.stock_ride).apply { load() }

        onRideStatsUpdated(stockRideService)
        // The camera jumps to the ride's first location without animation, and does not move when
        // there is no first location.
        stockRideService.firstLocation()?.let { mapViewModel.cameraCommands.trySend(CameraMove(it, animated = false)) }

        showIntroOverlay(this@showStockIntroAndFinish, true)
    }
}
