/*
 * Shows the recording screen's tool grid and a Bluetooth LE status bar. While the fragment is
 * started, dataSync listens on the BTLE status action, and each event recolours and retitles
 * vBleStatus. Tapping vBleStatus opens BTLEGearFragment. updateMenu prunes R.menu.logging_tools by
 * experience, route, fallback, permission and preference state, then hands the result to
 * vToolList.
 */
package com.evdetor.mobile.activity.recording

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import app.resources2.AppUtils
import app.ui.binding.RecordingToolsBinding
import com.evdetor.mobile.core.async.AsyncRequestHandler
import com.evdetor.mobile.fragments.subs.BTLEGearFragment
import com.evdetor.mobile.lib.jobs.BTLEStatusEvent
import com.evdetor.mobile.lib.jobs.EmptyAsyncJob
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.experiences.Experience
import com.evdetor.mobile.service.RWLoggingService
import nl.snp.mobile.R

class LoggingToolsFragment : Fragment() {
    private var binding: RecordingToolsBinding? = null

    /**
     * Each status event this handler receives goes straight to updateConnectionStatus.
     */
    private val dataSync: AsyncRequestHandler = object : AsyncRequestHandler() {
        fun onRequestOk(r: BTLEStatusEvent) {
            updateConnectionStatus(r)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_logging_tools, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = RecordingToolsBinding.bind(view).also { this.binding = it }
        binding.vBleStatus.setOnClickListener { openGearDialog(it) }

        // MenuGridView starts with 3 columns; landscape widens it to 6, while submenu headers
        // still span 3, so a header fills half a row there.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            (binding.vToolList.layoutManager as GridLayoutManager).spanCount = 6
        }
    }

    override fun onStart() {
        super.onStart()
        // Registration here is undone in onStop, so status events reach the view only while the
        // fragment is started; it comes before the request below.
        this.dataSync.register("com.evdetor.mobile.lib.service.sensors.btle.STATUS")
        this.dataSync.doRequest(EmptyAsyncJob())
        this.updateMenu()
    }

    override fun onStop() {
        this.dataSync.unRegister()
        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Cleared so status events or updateMenu calls arriving later skip the view through the
        // null checks below.
        this.binding = null
    }

    private fun updateConnectionStatus(event: BTLEStatusEvent) {
        // E.g. three devices with two connected give connected=2 and disconnected=1.
        val (connected, disconnected) = event.deviceStatuses.values.partition { it.status == BTLEStatusEvent.DeviceStatus.STATUS_CONNECTED }
        // With all devices connected, or none known, this is livelog_update. With none connected
        // it is livelog_update_verypoor, and with a mix it is livelog_update_poor.
        val bg = if (disconnected.isEmpty()) R.color.livelog_update else {
            if (connected.isEmpty()) R.color.livelog_update_verypoor else R.color.livelog_update_poor
        }

        val total = connected.size + disconnected.size
        // Two or more devices show a count such as 2 of 3, and a single device shows its name.
        // With no devices the text is empty and the bar is hidden.
        val text = if (total > 1) {
            getString(R.string.n_of_n_connected, connected.size, total)
        } else if (connected.size == 1) {
            getString(R.string.n_is_connected, connected.first().name)
        } else if (disconnected.size == 1) {
            getString(R.string.n_is_disconnected, disconnected.first().name)
        } else {
            ""
        }
        binding?.vBleStatus?.let { view ->
            view.visibility = if (total > 0) View.VISIBLE else View.GONE
            view.setBackgroundColor(view.resources.getColor(bg))
            view.text = text
        }
    }

    private fun openGearDialog(view: View) {
        BTLEGearFragment().show(parentFragmentManager, "BTLEGear")
    }

    fun updateMenu() {
        val context = this.requireContext()

        // The PopupMenu is never shown; it only supplies an empty Menu to inflate into and prune.
        val menu = PopupMenu(context, null).menu
        MenuInflater(context).inflate(R.menu.logging_tools, menu)

        val activeExperience = Experience.active()
        val hasRoute = RWLoggingService.getInstance()?.rideInfo?.navigationLId != null
        val usingFallback = RWLoggingService.getInstance()?.loggerThread?.navigation?.hasFallbackEngine == true
        val isOffCourse = RWLoggingService.getInstance()?.loggerThread?.navigation?.currentDataValue?.offCourse == true
        val canReroute = isOffCourse || !usingFallback

        // An active experience drops streaming, planner and both stop entries, and keeps add_poi
        // only with the AddPOI permission.
        if (activeExperience) {
            menu.removeItem(R.id.live_stream)
            menu.removeItem(R.id.planner)
            menu.removeItem(R.id.stop_reroute)
            menu.removeItem(R.id.stop_navigation)
            if (!Account.get().hasPermission(Account.Permission.AddPOI)) {
                menu.removeItem(R.id.add_poi)
            }
        } else {
            // Hide navigation entries depending on state
            if (!hasRoute || usingFallback) menu.removeItem(R.id.stop_navigation)
            // With a route exactly one stop entry stays: stop_navigation without the fallback
            // engine, stop_reroute with it.
            if (!hasRoute || !usingFallback) menu.removeItem(R.id.stop_reroute)
            // When usingFallback is false canReroute is true, so perform_rbc stays only with a
            // route and no fallback engine.
            if (!hasRoute || !canReroute || usingFallback) menu.removeItem(R.id.perform_rbc)
        }

        // debug_layers needs both an admin account and prefDebugLayers, which defaults to off.
        if (!Account.get().admin || !AppUtils.getBooleanPrefById(R.string.prefDebugLayers, false)) {
            menu.removeItem(R.id.debug_layers)
        }

        this.binding?.vToolList?.setMenu(menu)
    }
}
