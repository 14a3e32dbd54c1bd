package com.evdetor.mobile.fragments

import actionhost.ActionHost
import actionhost.ActivityDelegate
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.evdetor.mobile.activity.FragmentHostActivity
import com.evdetor.mobile.activity.RWAppCompatActivity
import com.evdetor.mobile.dialog_fragment.NotifyingDialogFragment
import com.evdetor.mobile.managers.ProgressShadeManager
import com.evdetor.mobile.views.RideInProgress
import nl.snp.mobile.R

/**
 * Base of the app's fragments: its own action host tied to the fragment's lifecycle, a progress
 * shade over the fragment's view, pull to refresh, the ride-in-progress banner and sharing.
 */
open class BaseFragment : Fragment(), NotifyingDialogFragment.Listener, SwipeRefreshLayout.OnRefreshListener {
    val actionHost by viewModels<ActionHost>()

    private val progressShadeManager = ProgressShadeManager(lifecycle) { view }

    protected var rideInProgress: RideInProgress? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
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

    override fun onStart() {
        super.onStart()
        rideInProgress?.start()
    }

    override fun onStop() {
        super.onStop()
        rideInProgress?.stop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        actionHost.setHostView(null)
        rideInProgress = null
    }

    /**
     * Whether this fragment shows the banner of the ride in progress (its view needs the
     * R.id.v_in_progress_anchor view).
     */
    open fun isRideInProgressEnabled(): Boolean = false

    /**
     * Pull to refresh on the R.id.swipe_refresh view.
     */
    override fun onRefresh() {
        hideProgress()
    }

    fun showProgress() {
        progressShadeManager.showProgress()
    }

    fun showProgress(tag: String) {
        progressShadeManager.showProgress(tag)
    }

    fun hideProgress() {
        progressShadeManager.hideProgress()
    }

    fun hideProgress(tag: String) {
        progressShadeManager.hideProgress(tag)
    }

    /**
     * What the share menu item shares; an intent made by ShareQrFragment.newIntent adds the QR item.
     */
    open fun getShareIntent(): Intent? = null

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        if (getShareIntent()?.hasExtra("ShareQRFragment.URI") == true) {
            inflater.inflate(R.menu.share_qr, menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.share -> {
                val intent = getShareIntent() ?: return false
                startActivity(Intent.createChooser(intent, resources.getText(R.string.share)))
                true
            }
            R.id.share_qr -> {
                val extras = getShareIntent()?.extras ?: return false
                startActivity(FragmentHostActivity.createIntent(ShareQrFragment::class.java, extras)
                    .putExtra("com.evdetor.mobile.activity.EXTRA_THEME", R.style.Theme_MatWithGps_Dark_NoActionBar))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPositiveClick(frg: NotifyingDialogFragment) {}

    override fun onNegativeClick(frg: NotifyingDialogFragment) {}

    override fun onNeutralClick(frg: NotifyingDialogFragment) {}

    override fun onDismissed(frg: NotifyingDialogFragment) {
        actionHost.dismissDialog(frg)
    }
}
