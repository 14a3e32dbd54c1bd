/*
 * Lets the user pair a radar over Bluetooth LE by scanning for devices that advertise the radar
 * service UUID. The first device found has its address stored in an app string preference, and
 * unpairing clears that preference. Paired state is read only from that preference, and
 * updateViews switches between the pair and unpair buttons from it. The scanning flag's setter
 * shows or hides the please-wait dialog, so every scan start and stop goes through it. Location
 * permission must be granted before a scan starts, and the action-event observer retries the scan
 * after the permission flow.
 */
package com.evdetor.mobile.model.microradar

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.net.Uri
import android.os.Bundle
import android.os.ParcelUuid
import androidx.fragment.app.DialogFragment
import app.permission.LocationPermissionRequestAction
import app.resources2.AppUtils
import app.ui.binding.RadarSetupBinding
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.actions.Action
import com.evdetor.mobile.activity.RWAppCompatActivity
import com.evdetor.mobile.dialog_fragment.PleaseWaitDialogFragment
import com.evdetor.mobile.lib.util.observe
import com.evdetor.mobile.lib.util.toVisibility
import logging.Logger2
import kotlin.LazyThreadSafetyMode
import nl.snp.mobile.R

class RadarPairActivity : RWAppCompatActivity() {
    val binding by lazy(LazyThreadSafetyMode.NONE) { RadarSetupBinding.inflate(layoutInflater) }

    // Shows the searching dialog while a scan is running
    private var scanning = false
        set(value) {
            field = value
            showSearchingDialog(value)
        }
    /**
     * Read once when the activity is built; if it is null, startScan does nothing, so no dialog
     * appears and no error is shown.
     */
    private val scanner: BluetoothLeScanner? =
        (RWApp.getApp().getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter.bluetoothLeScanner
    /**
     * Only devices advertising the radar service UUID are reported, which is why the first result
     * is taken as the radar without further checks.
     */
    private val scanFilter = ScanFilter.Builder()
        .setServiceUuid(ParcelUuid(RadarPacket.serviceUuid))
        .build()
    private val scanSettings = ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        .build()
    @SuppressLint("MissingPermission")
    private val scanCallback = object : ScanCallback() {
        override fun onScanFailed(errorCode: Int) {
            Logger2.d("On Scan Failed: $errorCode")
            // On SCAN_FAILED_ALREADY_STARTED this callback's scan is stopped before the flag is
            // cleared, so an earlier scan does not keep running under a closed dialog.
            if (errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
                scanner?.stopScan(this)
            }
            scanning = false
            updateViews()
        }

        // A batch ends pairing with its first device; an empty or null list ends the scan without
        // storing an address.
        override fun onBatchScanResults(results: MutableList<ScanResult>?) {
            finishPairing(device = results?.firstOrNull()?.device)
        }

        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            finishPairing(device = result?.device)
        }
    }

    private val fragmentTag = "Varia.PleaseWait"

    @SuppressLint("MissingPermission")
    private fun finishPairing(device: BluetoothDevice?) {
        device?.address?.let { address ->
            AppUtils.writeStringPrefApp("com.evdetor.mobile.settings.GARMIN_RADAR", address)
        }

        scanner?.stopScan(scanCallback)
        scanning = false
        updateViews()
    }

    private fun updateViews() {
        binding.unpair.visibility = isRadarPaired().toVisibility()
        binding.pair.visibility = (!isRadarPaired()).toVisibility()
    }

    private fun unpairRadar() {
        // An empty string counts as unpaired because isRadarPaired treats blank and null addresses
        // the same way.
        AppUtils.writeStringPrefApp("com.evdetor.mobile.settings.GARMIN_RADAR", "")
        updateViews()
    }

    private fun isRadarPaired(): Boolean {
        val addr = AppUtils.readStringPrefApp("com.evdetor.mobile.settings.GARMIN_RADAR", "")
        return !addr.isNullOrBlank()
    }

    private fun toggleScan() {
        // Both buttons share this handler, so a tap unpairs when an address is stored and scans
        // otherwise.
        if (isRadarPaired()) unpairRadar() else startScan()
    }

    @SuppressLint("MissingPermission")
    private fun startScan() {
        // Without permission it asks and returns; on a non-error result the observer in onCreate
        // calls startScan again.
        if (!LocationPermissionRequestAction.isAllGranted) {
            LocationPermissionRequestAction(getActionHost(), R.string.allow_gps_ble, true).start()
            return
        }

        if (scanner != null) {
            // The flag is set before the scan starts, so the dialog is already showing when the
            // first result arrives.
            scanning = true
            scanner?.startScan(listOf(scanFilter), scanSettings, scanCallback)
            updateViews()
        }
    }

    private fun showSearchingDialog(show: Boolean) {
        if (show) {
            PleaseWaitDialogFragment.newInstance(R.string.radar_searching).show(supportFragmentManager, fragmentTag)
        } else {
            val dialog: DialogFragment? = supportFragmentManager.findFragmentByTag(fragmentTag) as? PleaseWaitDialogFragment
            // Allowing state loss lets this run from onStop or a scan callback after the activity
            // state is saved, where a plain dismiss would throw.
            dialog?.dismissAllowingStateLoss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.set_up_radar)
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.pair.setOnClickListener { toggleScan() }
        binding.unpair.setOnClickListener { toggleScan() }
        binding.cbAudio.apply {
            // Alerts default to on and right alignment defaults to off when no preference is
            // stored.
            isChecked = AppUtils.getBooleanPref(getString(R.string.pref_radar_alerts), true)
            setOnCheckedChangeListener { _, isChecked ->
                AppUtils.writeBooleanPref(context, getString(R.string.pref_radar_alerts), isChecked)
            }
        }
        binding.cbAlign.apply {
            isChecked = AppUtils.getBooleanPref(getString(R.string.pref_radar_align_right), false)
            setOnCheckedChangeListener { _, isChecked ->
                AppUtils.writeBooleanPref(context, getString(R.string.pref_radar_align_right), isChecked)
            }
        }
        binding.learnMore.setOnClickListener {
            startActivity(AppUtils.newUriViewIntent(Uri.parse("rwgpsx://evdetor.com/app_help/varia")))
        }

        // An error result from the permission request closes the screen; any other result retries
        // the scan.
        getActionHost().getActionEvents().observe(this) { action ->
            when (action.action) {
                is LocationPermissionRequestAction -> when (action) {
                    is Action.HandleResult.ErrorResult -> finish()
                    else -> startScan()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        updateViews()
    }

    override fun onStop() {
        super.onStop()
        // Ends a running scan without storing a device, so scanning does not continue after the
        // screen is no longer visible.
        if (scanning) finishPairing(null)
    }
}
