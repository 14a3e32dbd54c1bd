/*
 * Relays the phone's ride session to nearby wearable nodes through the Wearable data and message
 * APIs, and takes control commands back from the watch. register() attaches the preference
 * listener, the field sender, a local control broadcast receiver and capability tracking. finish()
 * or shutdown() then sends COMPLETED, deletes the stats item and detaches them all. Stats and
 * navigation updates are throttled and written as data items; stats fields are collected through
 * the sendField callback into a request that exists only during onStatsUpdate. Heart rate from the
 * watch is offered as extended data while it is less than 10 seconds old.
 */
package com.evdetor.mobile.output

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.Uri
import app.jobs.TripUploadJob
import app.metrics.data.FormattedData
import app.sensor.ExtendedDataProvider
import listeners.NavListener
import listeners.StateListener
import app.lifecycle.Shutdownable
import listeners.StatsListener
import app.resources2.AppUtils
import app.track.ExtraKeys
import app.ui.FieldSender
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.Wearable
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.core.Constants
import com.evdetor.mobile.core.model.RWConvertBase
import com.evdetor.mobile.lib.jobs.NavJob
import com.evdetor.mobile.lib.jobs.RideStatsCalculator
import java.nio.ByteBuffer
import com.google.android.gms.wearable.CapabilityInfo
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.DataItemBuffer
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.PutDataMapRequest

class WearSyncManager : FieldSender.Callback,
    ExtendedDataProvider,
    Shutdownable,
    NavListener,
    StatsListener,
    StateListener,
    CapabilityClient.OnCapabilityChangedListener,
    SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Assigned in init; register and unregister use it to attach and detach controlReceiver.
     */
    private var localBroadcastManager: LocalBroadcastManager

    // Filled through sendField() while the stats sender runs, then pushed and cleared
    private var pendingStatsRequest: PutDataMapRequest? = null
    /**
     * Throttle stamp for onStatsUpdate; init backdates it so the first update is not skipped.
     */
    private var lastStatsTime: Long = 0L
    private var lastNavTime: Long = 0L
    /**
     * Last value from a HEART_RATE command. populate writes it even when stale, so isEnabled is
     * the freshness gate.
     */
    private var heartRate: Int = 0
    private var lastHeartRateTime: Long = 0
    /**
     * Set by LOW_LATENCY and cleared by HIGH_LATENCY. It shortens the stats interval from 30 s to
     * 2 s and lifts the field index limit in sendField.
     */
    private var lowLatency = false
    private val sender: FieldSender = FieldSender(this)
    /**
     * Replaced as a whole by onCapabilityChanged and never cleared by unregister.
     */
    private var nodes: List<Node> =
        emptyList()

    override fun onSharedPreferenceChanged(
        sharedPreferences: SharedPreferences,
        key: String
    ) {
        // Only mirrored keys trigger a push, and each push sends every mirrored key in one conf
        // item.
        for (k in PREFERENCE_KEYS) {
            if (key == k) {
                pushPreferences(sharedPreferences)
            }
        }
    }

    /**
     * COMPLETED is sent before unregister, while the node list is still the last known one.
     */
    fun finish() {
        val context: RWApp = RWApp.getApp()

        sendCommand(Constants.WearControlCommands.COMPLETED)
        Wearable.getDataClient(context)
            .deleteDataItems(
                PutDataMapRequest.create("/rwgps/stats").uri
            )
        this.unregister()
    }

    private val controlReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent
        ) {
            if (intent.action == "com.rwgps.mobile.control") {
                // The WEAR_COMMAND extra is an ordinal into WearControlCommands. A missing extra
                // gives -1, which makes this indexing throw.
                val command = Constants.WearControlCommands.values()[intent.getIntExtra(ExtraKeys.WEAR_COMMAND, -1)]

                when (command) {
                    Constants.WearControlCommands.LOW_LATENCY -> lowLatency = true
                    Constants.WearControlCommands.HIGH_LATENCY -> lowLatency = false
                    Constants.WearControlCommands.HEART_RATE -> {
                        // WEAR_DATA holds one command byte followed by a 4-byte int, read big-endian
                        // (the ByteBuffer default).
                        val buffer: ByteBuffer =
                            ByteBuffer.wrap(intent.getByteArrayExtra(ExtraKeys.WEAR_DATA))
                        buffer.get() // throw away control command code
                        heartRate = buffer.int
                        // This stamp opens the 10 s window checked by isEnabled.
                        lastHeartRateTime = System.currentTimeMillis()
                    }

                    else -> {}
                }
            }
        }
    }

    /**
     * Detaches everything register attached; it is called only from finish.
     */
    private fun unregister() {
        val context: RWApp = RWApp.getApp()

        val prefs = AppUtils.getSharedPrefs(context)
        prefs.unregisterOnSharedPreferenceChangeListener(this)
        Wearable.getCapabilityClient(context).removeListener(this, "com.evdetor.mobile.wear")
        sender.stop(context)
        localBroadcastManager.unregisterReceiver(controlReceiver)
    }

    private fun pushPreferences(prefs: SharedPreferences) {
        val request = PutDataMapRequest.create("/rwgps/conf")
        val data = request.dataMap
        for (k in PREFERENCE_KEYS) {
            // A key that is not set goes to the watch as false.
            data.putBoolean(k, prefs.getBoolean(k, false))
        }
        Wearable.getDataClient(RWApp.getApp()).putDataItem(request.asPutDataRequest())
    }

    override fun onCapabilityChanged(info: CapabilityInfo) {
        // Only nearby nodes are kept. sendCommand addresses just this list, so commands are
        // dropped until a capability result arrives.
        nodes = info.nodes.filter { it.isNearby }
    }

    override fun onNavUpdate(r: NavJob) {
        // lastNavTime is stamped before the pause and null checks, so a paused or empty update
        // still uses up the window: paused at t=0 s, then t=1.5 s is skipped and t=2.0 s is
        // processed.
        if ((System.currentTimeMillis() - lastNavTime < 2 * 1000)) {
            return
        }
        lastNavTime = System.currentTimeMillis()
        val data = r.navData
        if ((r.isPaused) || (data == null)) {
            return
        }
        val cue = data.cue ?: return
        val request = PutDataMapRequest.create("/rwgps/nav")
        val cueIndex = data.cueIndex
        val delta = data.heading
        // The first element of the split is sent as the value and the second as the units.
        val split = RWConvertBase.getLocalizedDistanceRolloverSplit(
            delta,
            RWConvertBase.RoundType.NoDecimals,
            RWConvertBase.RoundType.One
        )
        val d = request.dataMap
        d.putDouble("nav.delta", delta)
        d.putInt("nav.id", cueIndex)
        d.putString("nav.value", split[0])
        d.putString("nav.units", split[1])
        // The action is sent as an enum ordinal, so the receiving side must use the same ordering.
        d.putInt("nav.dir", cue.action.ordinal)
        d.putString("nav.action", cue.note)
        val put = request.asPutDataRequest()
        Wearable.getDataClient(RWApp.getApp()).putDataItem(put)
    }

    override fun onStatsUpdate(r: RideStatsCalculator) {
        // Example without low latency: last push at t=0, an update at t=29 s is dropped, one at
        // t=30 s goes out.
        if ((System.currentTimeMillis() - lastStatsTime < (if (lowLatency) 2 else 30) * 1000)) {
            return
        }
        lastStatsTime = System.currentTimeMillis()
        // sendField dereferences this with !!, so field callbacks are valid only between this
        // assignment and the reset below.
        pendingStatsRequest = PutDataMapRequest.create("/rwgps/stats")
        sender.update(r)
        pendingStatsRequest?.asPutDataRequest()?.let {
            Wearable.getDataClient(RWApp.getApp())
                .putDataItem(it)
        }
        pendingStatsRequest = null
    }

    /**
     * Listeners are attached before the one-off capability query. Preferences are pushed only when
     * that query succeeds, after the node list is filled.
     */
    fun register() {
        val context: RWApp = RWApp.getApp()

        val prefs = AppUtils.getSharedPrefs(context)

        prefs.registerOnSharedPreferenceChangeListener(this)

        sender.start(context)

        localBroadcastManager.registerReceiver(
            controlReceiver,
            IntentFilter("com.rwgps.mobile.control")
        )
        val client = Wearable.getCapabilityClient(context)
        client.addListener(this, "com.evdetor.mobile.wear")
        client.getCapability("com.evdetor.mobile.wear", CapabilityClient.FILTER_REACHABLE)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    onCapabilityChanged(task.result)
                    pushPreferences(prefs)
                }
            }
    }

    override fun onPausedChanged(isPaused: Boolean) {
        // Each pause toggle becomes one control message to every known node.
        sendCommand(if (isPaused) Constants.WearControlCommands.PAUSED else Constants.WearControlCommands.STARTED)
    }

    override fun sendField(
        bits: FormattedData,
        index: Int
    ) {
        // Only the first fields are sent unless the watch asked for low latency
        if ((index < 3) || lowLatency) {
            val d = pendingStatsRequest!!.dataMap
            // Keys carry the field index, for example rw.label.0, rw.value.0 and rw.units.0.
            d.putString("rw.label." + index, bits.formatter.shortLabel)
            d.putString("rw.value." + index, bits.text)
            d.putString("rw.units." + index, bits.suffix)
        }
    }

    fun sendCommand(what: Constants.WearControlCommands) {
        // The payload is a single byte holding the ordinal, so it assumes the enum has at most 256
        // entries. With no known nodes, nothing is sent.
        val r = byteArrayOf(what.ordinal.toByte())

        val client = Wearable.getMessageClient(RWApp.getApp())
        for (node in nodes) {
            client.sendMessage(node.id, "/rwgps/control", r)
        }
    }

    override fun suppliesAltitude(): Boolean = false

    override fun isEnabled(): Boolean {
        // lastHeartRateTime starts at 0, so this is false until the first reading. A reading at
        // time T keeps it true until T+9999 ms.
        return System.currentTimeMillis() - lastHeartRateTime < 10000
    }

    override fun populate(cv: ContentValues) {
        // Called with whatever heartRate holds, including 0 before any reading.
        cv.put("heart_rate", heartRate)
    }

    override fun shutdown() {
        finish()
    }

    init {
        val context: RWApp = RWApp.getApp()

        localBroadcastManager = LocalBroadcastManager.getInstance(context)
        // Lets the first stats update go out right away
        lastStatsTime = System.currentTimeMillis() - ((30 * 1000).toLong()) - 100
    }

    companion object {
        /**
         * The "*" host matches the path on any node, and FILTER_PREFIX returns every item under
         * it.
         */
        val wearRidesUri: Uri = Uri.parse("wear://*/rwgps/rides")

        // Preferences mirrored to the watch
        private val PREFERENCE_KEYS = arrayOf(
            "remote.metric_units"
        )

        fun requestRides() {
            Wearable.getDataClient(RWApp.getApp())
                .getDataItems(wearRidesUri, DataClient.FILTER_PREFIX)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful && (task.result.count > 0)) {
                        // The non-empty buffer is handed to the job. An empty successful result is
                        // released here instead.
                        TripUploadJob(task.result).enqueue()
                    } else if (task.isSuccessful) {
                        task.result.release()
                    }
                }
        }
    }
}
