/*
 * Shows and hides a loading indicator in a screen's root view, preferring its swipe-refresh layout
 * and otherwise toggling a shade view. Callers pair showProgress and hideProgress by tag, and the
 * indicator stays up while any tag is active. Showing is posted under token 42 so a later hide can
 * cancel a show that has not run yet. Hiding waits until the indicator has been visible for at
 * least 300 ms.
 */
package com.evdetor.mobile.managers

import android.os.Handler
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.evdetor.mobile.lib.util.postAtTimeWithToken
import com.evdetor.mobile.lib.util.postDelayedAction
import logging.Logger2
import nl.snp.mobile.R

class ProgressShadeManager(
    private val lifecycle: Lifecycle,
    private val getRootView: () -> View?,
): LifecycleObserver {
    private val handler = Handler()
    /**
     * Zero means the indicator is not shown; only the first show that runs after a hide sets it.
     */
    private var lastShownTime = 0L
    /**
     * A set, so showing one tag twice needs only one hide; the default tag is the empty string.
     */
    private val activeTags = mutableSetOf<String>()

    private fun describeTags() = when (activeTags.isEmpty()) {
        true -> "[]"
        else -> "['" + activeTags.joinToString(separator = "','") + "']"
    }

    /**
     * Views are looked up again on each access and are null once the lifecycle is below CREATED.
     */
    private val currentRootView get() = when (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
        true -> getRootView()
        else -> null
    }
    private val shadeView get() = currentRootView?.findViewById<View>(R.id.shade_view)
    private val swipeRefresh get() = currentRootView?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)

    init {
        lifecycle.addObserver(this)
    }

    fun showProgress(tag: String = ""): Boolean {
        // With neither view present nothing is tracked and false is returned.
        if (swipeRefresh == null && shadeView == null) return false
        activeTags.add(tag)

        handler.postAtTimeWithToken(250, 42) {
            if (lastShownTime == 0L)
                lastShownTime = System.currentTimeMillis()

            val swipeView = swipeRefresh
            if (swipeView != null) {
                swipeView.post {
                    swipeView.isRefreshing = true
                }
            }
            else shadeView?.visibility = View.VISIBLE
        }
        return true
    }

    fun hideProgress(tag: String = ""): Boolean {
        if (swipeRefresh == null && shadeView == null) return false
        activeTags.remove(tag)

        if (activeTags.isNotEmpty()) {
            Logger2.log("hideProgress: Bailing because there are still active loading tags: ${describeTags()}")
            return true
        }

        // Drops any show still pending under token 42.
        handler.removeCallbacksAndMessages(42)
        val millisSinceShown = System.currentTimeMillis() - lastShownTime
        // Example: shown 100 ms ago gives a delay of 200; never shown leaves lastShownTime at 0,
        // so the difference is huge and the delay is 0.
        val delay = (300 - millisSinceShown).coerceAtLeast(0)
        if (delay > 0)
            Logger2.log("hideProgress: Delaying for $delay milliseconds")
        handler.postDelayedAction(delay) {
            // A show may have arrived during the delay, and then the indicator stays.
            if (activeTags.isNotEmpty()) return@postDelayedAction
            lastShownTime = 0L
            val swipeView = swipeRefresh
            if (swipeView != null) swipeView.isRefreshing = false
            else shadeView?.visibility = View.GONE
        }
        return true
    }

    fun showError(error: String) {
        val shadeView = shadeView
        if (shadeView != null) {
            shadeView.findViewById<TextView>(R.id.shade_error)?.apply {
                text = error
                visibility = View.VISIBLE
            }
            shadeView.visibility = View.VISIBLE
            shadeView.findViewById<View>(R.id.shade_progress)?.visibility = View.GONE
        }
    }

    companion object
}
