/*
 * Shows a bottom sheet that controls live logging for the current ride. Its buttons start or stop
 * streaming through the running logging service, open the live-log settings screen, ask the host
 * activity to share, and explain the current connection quality. The status row is filled once
 * from the LiveLogger singleton when the view is created. It is filled again each time a
 * LiveLogJob result reaches the handler, which is registered in onStart and unregistered in
 * onStop. A weakly held listener is told when the sheet is dismissed.
 */
package com.evdetor.mobile.dialog_fragment

import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.activity.SettingsActivity
import com.evdetor.mobile.activity.recording.RouteLoggingActivity
import com.evdetor.mobile.core.async.AsyncRequestHandler
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.RideInfo
import com.evdetor.mobile.service.LiveLogger
import com.evdetor.mobile.service.RWLoggingService
import app.database.TrouteDao
import app.ui.binding.LivelogSettingsBinding
import app.jobs2.LiveLogJob
import nl.snp.mobile.R
import app.resources2.AppUtils
import java.lang.ref.WeakReference
import java.util.Date

class LiveLogDialogFragment : BottomSheetDialogFragment() {
    interface Listener {
        fun onLiveLogDismissed(frg: LiveLogDialogFragment?)
    }

    /**
     * Held weakly, so the sheet does not keep its listener alive; once that listener has been
     * collected, dismissal notifies no one.
     */
    private var listener: WeakReference<Listener>? = null
    private var binding: LivelogSettingsBinding? = null

    private val liveLogSync: AsyncRequestHandler = object : AsyncRequestHandler() {
        // Results arrive only between onStart and onStop, and the binding check drops any that
        // come after onDestroyView has cleared the view.
        fun onRequestOk(r: LiveLogJob) {
            binding?.let { updateUi(r.entry?.state, r.entry?.lastSuccess, it) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_live_log, container, false)
    }

    override fun onStart() {
        super.onStart()
        liveLogSync.register("com.evdetor.LiveLogger")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = LivelogSettingsBinding.bind(view)
        this.binding = binding
        binding.toggle.setOnClickListener {
            toggleLogging()
        }
        binding.settings.setOnClickListener {
            openLiveLogSettings()
        }
        binding.share.setOnClickListener {
            // Sharing forces streaming on first, so the shared content refers to an active live
            // log; the host must be a RouteLoggingActivity or the cast throws.
            setLoggingEnabled(true)
            routeLoggingActivity.shareContent()
        }
        binding.update.setOnClickListener {
            val frgmgr = parentFragmentManager
            // With no LiveLogger instance the explanation falls back to the GOOD message.
            val pLevel = LiveLogger.getInstance()?.state ?: LiveLogger.State.GOOD

            val dialog =
            SimpleAlertDialogFragment.FACTORY.createWithMessage(
                when (pLevel) {
                    LiveLogger.State.GOOD -> R.string.livelog_good
                    LiveLogger.State.POOR -> R.string.livelog_poor
                    LiveLogger.State.BAD -> R.string.livelog_bad
                }
            )

            dialog.show(frgmgr, "LiveLogExplanation")
        }
        val ll = LiveLogger.getInstance()
        updateUi(ll?.state, ll?.lastSuccess, binding)
    }

    /**
     * The toggle label and the update row's visibility follow the passed state, where non-null
     * means a session is active. The row's colour and icon are instead read again from the current
     * LiveLogger instance, and default to GOOD.
     */
    private fun updateUi(state: LiveLogger.State?, lastSuccess: Date?, binding: LivelogSettingsBinding) {
        // show update button for active logging sessions.
        val updateVisibility: Int
        if (state != null) {
            binding.toggle.setText(R.string.disable_live_logging)
            updateVisibility = View.VISIBLE
        } else {
            binding.toggle.setText(R.string.enable_live_logging)
            updateVisibility = View.GONE
        }
        binding.update.visibility = updateVisibility
        val coreText =
            if (lastSuccess != null) {
                // Counts whole minutes, rounded down: a last success 150,000 ms ago gives 2 and
                // the min_ago text, while anything under 60,000 ms gives 0 and just_now.
                val minutes = ((System.currentTimeMillis() - lastSuccess.time) / 60000).toInt()
                val str =
                    if (minutes == 0) getString(R.string.just_now) else getString(R.string.min_ago, minutes)

                str ?: getString(R.string.sending)
            } else {
                getString(R.string.sending)
            }

        val sentText = getString(R.string.last_update_sent)

        binding.update.text = SpannableStringBuilder().apply {
            append(sentText)
            append(" ")
            setSpan(StyleSpan(Typeface.BOLD), length, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            append(coreText)
        }

        val derivedState = LiveLogger.getInstance()?.state ?: LiveLogger.State.GOOD
        binding.update.setBackgroundResource(derivedState.colorRes)

        val stateIconRes = if (derivedState == LiveLogger.State.GOOD)
            R.drawable.ic_livelog_status_24dp
        else
            R.drawable.ic_livelog_warning_24dp
        binding.update.setCompoundDrawablesWithIntrinsicBounds(stateIconRes, 0, 0, 0)
        (activity as? RouteLoggingActivity)?.invalidateOptionsMenu()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }


    override fun onDismiss(dialog: DialogInterface) {
        // The listener is told before the base class finishes dismissing.
        listener?.get()?.onLiveLogDismissed(this)
        super.onDismiss(dialog)
    }

    override fun onStop() {
        super.onStop()
        liveLogSync.unRegister(this, true)
    }

    private fun setLoggingEnabled(enabled: Boolean) {
        // The service is called only when the requested state differs from the current one; with
        // no service running, the comparison against null is true but the safe call does nothing.
        if (enabled != loggingService?.isLoggerActive) {
            loggingService?.setLiveStreaming(enabled)
        }
    }

    private fun openLiveLogSettings() {
        var params: Map<String, Any>? = null

        // Only for a ride with a trip id: its stored visibility, or the account default, is copied
        // into the live-logging visibility preference before the settings screen opens, and the
        // trip id is passed along; otherwise the screen gets null params.
        rideInfo?.tripId?.let { tripId ->
            val vis = TrouteDao.getVisibilityOrDefault(tripId, Account.get().defaultTripVisibility)
            AppUtils.writeStringPref(activity, getString(R.string.pref_live_logging_visibility_key), vis.toString())
            params = mapOf(Pair("trip_id", tripId))
        }

        SettingsActivity.startWithParams(activity, "pref_livelog", params)
    }

    private fun toggleLogging() {
        // Inverts the current state, and a missing service counts as not logging, so the first tap
        // asks to enable; analytics records only enabling.
        val enable = !this.isLogging
        setLoggingEnabled(enable)

        if (enable) {
            RWApp.getApp().getAnalytics().logEvent("live_log", null)
        }
    }

    /**
     * Hard cast: throws if the hosting activity is not a RouteLoggingActivity.
     */
    private val routeLoggingActivity: RouteLoggingActivity
        get() = activity as RouteLoggingActivity

    private val rideInfo: RideInfo?
        get() = RWLoggingService.getInstance()?.rideInfo

    private val loggingService: RWLoggingService?
        get() = RWLoggingService.getInstance()

    private val isLogging: Boolean
        get() = loggingService?.isLoggerActive ?: false

    fun setListener(listener: Listener) {
        this.listener = WeakReference(listener)
    }

    companion object
}
