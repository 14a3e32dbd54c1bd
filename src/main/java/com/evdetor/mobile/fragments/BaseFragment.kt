package com.evdetor.mobile.fragments

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import actionhost.ActionHost
import actionhost.ActivityDelegate
import com.evdetor.mobile.activity.RWAppCompatActivity
import com.evdetor.mobile.dialog_fragment.NotifyingDialogFragment
import com.evdetor.mobile.dialog_fragment.NotifyingDialogFragmentDefaults
import com.evdetor.mobile.managers.ProgressShadeManager
import com.evdetor.mobile.views.RideInProgress
import nl.snp.mobile.R

/**
 * Base of the app's fragments. Each has an ActionHost of its own for the actions it starts (its
 * dialogs report back here), a progress shade over its own view (the view's shade_view or
 * swipe_refresh, whose pull calls onRefresh), and, when enabled, the ride-in-progress banner in its
 * view.
 */
open class BaseFragment : Fragment(), NotifyingDialogFragment.Listener, SwipeRefreshLayout.OnRefreshListener {
    private val progressShadeManager = ProgressShadeManager(lifecycle) { view }

    val actionHost: ActionHost by viewModels()

    /**
     * Coroutines of the fragment, on the main thread, ended with the fragment.
     */
    val UI get() = lifecycleScope

    protected var rideInProgress: RideInProgress? = null

    open fun isRideInProgressEnabled(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The key keeps this fragment's result launchers apart from the activity's.
        (activity as? RWAppCompatActivity)?.let {
            actionHost.attachDetails(ActivityDelegate(actionHost, tag ?: javaClass.name, it, childFragmentManager,
                progressShadeManager, this, this, it.activityResultRegistry))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        actionHost.setHostView(view)
        view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.setOnRefreshListener(this)
        if (isRideInProgressEnabled()) {
            rideInProgress = RideInProgress(requireActivity(), view)
        }
    }

    override fun onResume() {
        super.onResume()
        rideInProgress?.start()
        afterResume()
    }

    /**
     * Runs at the end of every onResume, once the fragment is showing again.
     */
    open fun afterResume() {
    }

    override fun onRefresh() {
    }

    override fun onPause() {
        rideInProgress?.stop()
        super.onPause()
    }

    override fun onDestroyView() {
        actionHost.setHostView(null)
        rideInProgress = null
        super.onDestroyView()
    }

    @JvmOverloads fun showProgress(tag: String = "") {
        progressShadeManager.showProgress(tag)
    }

    @JvmOverloads fun hideProgress(tag: String = "") {
        progressShadeManager.hideProgress(tag)
    }

    fun showLoading() {
        progressShadeManager.showProgress()
    }

    fun hideLoading() {
        progressShadeManager.hideProgress()
    }

    override fun onPositiveClick(frg: NotifyingDialogFragment) {
        NotifyingDialogFragmentDefaults.onDialogResult(this, frg)
    }

    override fun onNegativeClick(frg: NotifyingDialogFragment) {
        NotifyingDialogFragmentDefaults.onDialogNegative(this, frg)
    }

    override fun onNeutralClick(frg: NotifyingDialogFragment) {
        NotifyingDialogFragmentDefaults.onDialogNeutral(this, frg)
    }

    override fun onDismissed(frg: NotifyingDialogFragment) {
        actionHost.dismissDialog(frg)
    }
}
