/*
 * Shows a summary of the route being edited (length, elevation gain and, when known, estimated
 * time) plus a surface breakdown, and offers navigate and save buttons. The view binding exists
 * only between onCreateView and onDestroyView, and the fragment listens to the host's RouteEditor
 * only between onStart and onStop, so onChanged refreshes the text only while it is visible. Both
 * buttons first check that the route is not empty and that the account may use the planner.
 * Navigate saves the route on an IO coroutine, then returns to the main thread either to start
 * navigation or to report failure.
 */
package com.evdetor.mobile.maps.planner

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import app.resources2.AppUtils
import app.route.save.saveRoute
import app.ui.binding.EditFinishBinding
import com.evdetor.mobile.actions.upsells.ShowUpsellAction
import com.evdetor.mobile.activity.RoutePlanningActivity
import com.evdetor.mobile.activity.auth.AuthHostActivity
import com.evdetor.mobile.activity.auth.CreateAccountActivity
import com.evdetor.mobile.activity.recording.RouteLoggingActivity
import com.evdetor.mobile.core.model.RWConvertBase
import com.evdetor.mobile.dialog_fragment.NotifyingDialogFragment
import com.evdetor.mobile.fragments.BaseFragment
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.maps.planner.contexts.PlannerHost
import com.evdetor.mobile.maps.planner.models.RouteEditor
import com.evdetor.mobile.service.RWLoggingService
import nl.snp.mobile.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PlannerSummaryFragment: BaseFragment(), RouteEditor.ChangeListener {
    /**
     * Resolved on first use. It needs the fragment to be attached, and it throws if the hosting
     * activity is not a RoutePlanningActivity.
     */
    private val activityLazy = lazy<RoutePlanningActivity> { requireActivity() as RoutePlanningActivity }
    /**
     * Null outside the view lifecycle, so every use goes through a null check.
     */
    private var binding: EditFinishBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return EditFinishBinding.inflate(inflater, container, false).let {
            binding = it
            it.root
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onStart() {
        super.onStart()

        // Paired with the removal in onStop so the editor does not call onChanged on a stopped
        // fragment.
        getPlanningActivity().withHost { it.editor.addChangeListener(this) }
    }

    override fun onStop() {
        getPlanningActivity().withHost { it.editor.removeChangeListener(this) }
        super.onStop()

    }

    /**
     * Counts as empty only when there are neither POIs nor segments, so a route with only POIs
     * passes. Returns true after showing the toast so callers can stop early.
     */
    private fun showEmptyRouteIfNeeded(host: PlannerHost): Boolean {
        val isEmpty = host.editor.pois.isEmpty() && host.editor.segments.isEmpty()
        if (isEmpty) {
            host.showToastRes(R.string.empty_route)
        }
        return isEmpty
    }

    /**
     * Returns true after starting the upsell flow when the account lacks the RoutePlanner
     * permission.
     */
    private fun promptUpsellIfLocked(): Boolean {
        if (!Account.get().hasPermission(Account.Permission.RoutePlanner)) {
            ShowUpsellAction(actionHost, "route_planner").start()
            return true
        }
        return false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        getPlanningActivity().withHost { host ->
            val binding = binding ?: return@withHost

            with(host.editor.interpolator) {
                binding.surfaceSummary.updateSummary(surfaces, size)
            }

            binding.navigate.setOnClickListener {
                // Because `||` short-circuits, an empty route only shows the toast and never opens
                // the upsell. The permission is checked only for non-empty routes.
                if (showEmptyRouteIfNeeded(host) || promptUpsellIfLocked()) return@setOnClickListener
                startExport(host)
            }

            binding.save.setOnClickListener {
                if (showEmptyRouteIfNeeded(host) || promptUpsellIfLocked()) return@setOnClickListener
                (activity as RoutePlanningActivity).saveRoute()
            }
        }
    }

    private fun startExport(host: PlannerHost) {
        host.showProgress()
        // Saving runs off the main thread. The nested Main launch is a child of this coroutine in
        // lifecycleScope, so it is cancelled along with it.
        lifecycleScope.launch(Dispatchers.IO) {
            val id = host.editor.saveRoute(true)
            launch(Dispatchers.Main) {
                host.hideProgress()

                // A null id means the save failed, which shows both an error and a toast.
                // Otherwise the planning activity finishes, a logging state broadcast is sent, and
                // navigation starts for the saved id.
                if (id != null) {
                    host.context.finish()
                    activity?.sendBroadcast(RWLoggingService.buildStateIntent(3))
                    RouteLoggingActivity.startNavigation(host.context, id)
                } else {
                    host.showError(AppUtils.getString(R.string.generic_error), false)
                    host.showToast(getString(R.string.planner_toast_export_failed))
                }
            }
        }
    }

    override fun onDismissed(ndf: NotifyingDialogFragment) {
        // Only the dialog tagged "RouteSaveFragment.LoggedOutSave" is handled. A positive click
        // there opens account creation, and every dismissal still reaches super.
        when(ndf.tag) {
            "RouteSaveFragment.LoggedOutSave" -> {
                if (ndf.dismissClick == NotifyingDialogFragment.DismissClick.Positive)
                    activity?.let { AuthHostActivity.launch(it, CreateAccountActivity::class.java) }
            }
        }

        super.onDismissed(ndf)
    }

    override fun onChanged(editor: RouteEditor) {
        // Skipped when the view is gone. Each split is concatenated from its first two parts.
        binding?.let {
            val bigSplit = RWConvertBase.getDistanceBigSplit(editor.routeMetrics.length, RWConvertBase.RoundType.IfTen)
            val smallSplit = RWConvertBase.getDistanceSmallSplit(editor.routeMetrics.eleGain, RWConvertBase.RoundType.IfTen)
            // The time is shown only when positive and is truncated to a Long. Otherwise the entry
            // is an empty string, which is still joined, so the text then ends with the separator.
            val estTime = editor.estimatedTime.takeIf { it > 0.0 }?.let { getString(R.string.estimated_time, RWConvertBase.getDuration(it.toLong(), false, false, false)) } ?: ""
            it.summary.text = listOf(
                    bigSplit[0] + bigSplit[1],
                    smallSplit[0] + smallSplit[1],
                    estTime).joinToString(" \u00b7 ")
        }
    }

    private fun getPlanningActivity() = activityLazy.value
    companion object
}
