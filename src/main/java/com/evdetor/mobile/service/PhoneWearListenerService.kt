/*
 * Connects the phone app with a wearable. Changed data items under /rwgps/rides are frozen and
 * queued as one TripUploadJob. Control messages on /rwgps/control carry a one-byte command index;
 * start, pause and complete act on the trip and the logging service, and any other command is
 * rebroadcast locally. Replies to the watch go to nearby nodes found through a capability lookup.
 */
package com.evdetor.mobile.service

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.database.TrouteDao
import app.jobs.TripUploadJob
import app.resources2.AppUtils
import app.track.ExtraKeys
import app.storage.RecordingStateChecks

import com.google.android.gms.tasks.Task
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.CapabilityInfo
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WearableListenerService
import com.evdetor.mobile.core.Constants
import com.evdetor.mobile.core.Constants.WearControlCommands
import com.evdetor.mobile.lib.model.troutes.TrouteMetadata
import com.evdetor.mobile.service.upload.UploadService

class PhoneWearListenerService : WearableListenerService() , com.google.android.gms.wearable.DataClient.OnDataChangedListener {
    private val localBroadcastManager by lazy { LocalBroadcastManager.getInstance(this) }

    /**
     * Does nothing if the capability lookup failed; only nodes marked nearby get the command, on
     * the same path used for incoming control messages.
     */
    private fun sendToConnectedNodes(client: MessageClient, cmd: ByteArray, res: Task<CapabilityInfo>) {
        if (!res.isSuccessful) { return }

        val nodes = res.result.nodes

        nodes.filter { it.isNearby }
                .forEach {
                    client.sendMessage(it.getId(), "/rwgps/control", cmd)
                }
    }

    /**
     * Local broadcast inside this app, with the command as its ordinal and arg passed as is,
     * including null.
     */
    private fun sendControlIntent(cmd: WearControlCommands, arg: ByteArray?) {
        val broadcast = AppUtils.newActionIntent("com.rwgps.mobile.control")
        broadcast.putExtra(ExtraKeys.WEAR_COMMAND, cmd.ordinal)
        broadcast.putExtra(ExtraKeys.WEAR_DATA, arg)
        localBroadcastManager.sendBroadcast(broadcast)
    }

    /**
     * The command is sent as its ordinal in one byte, matching the decoding in onMessageReceived;
     * sending waits for the async capability lookup to complete.
     */
    private fun sendWearMessage(cmd: WearControlCommands) {
        val cmdArr = byteArrayOf(cmd.ordinal.toByte())

        val client = Wearable.getMessageClient(this)
        Wearable.getCapabilityClient(this)
                .getCapability(wearPackageName, CapabilityClient.FILTER_REACHABLE)
                .addOnCompleteListener { sendToConnectedNodes(client, cmdArr, it) }
    }

    /**
     * Only TYPE_CHANGED events whose path starts with /rwgps/rides are kept, frozen so they stay
     * usable after the buffer is released; nothing is queued when none match.
     */
    override fun onDataChanged(dataEventBuffer: DataEventBuffer) {
        val changed = dataEventBuffer.asSequence()
                .mapNotNull { it.takeIf { it.getType() == DataEvent.TYPE_CHANGED } }
                .mapNotNull {
                    val item = it.dataItem
                    item.uri.path!!.takeIf { it.startsWith("/rwgps/rides") }?.let {
                        item.freeze()
                    }
                }
                .toList()

        if (changed.isNotEmpty()) {
            TripUploadJob(java.util.LinkedList(changed)).enqueue()
        }
    }

    override fun onMessageReceived(messageEvent: MessageEvent) {
        if (messageEvent.path == "/rwgps/control") {
            // The first byte is used as an index into the enum values and must be within their
            // range.
            val cmd = WearControlCommands.values()[messageEvent.data[0].toInt()]

            logging.Logger2.log("Control Message: %s", cmd.toString())

            when (cmd) {
                // Creates a local trip if none exists, then starts the service in Warmup, or sends
                // Resume if it is already running.
                WearControlCommands.START -> {
                    if (TrouteDao.latestTripId == null) {
                        TrouteDao.createLocalTrip()
                    }

                    if (RWLoggingService.getInstance() == null) {
                        val startAct = AppUtils.newActivityIntent(RWLoggingService::class.java)
                        startAct.putExtra(ExtraKeys.EXTRA_STATE, RecordingStateChecks.Warmup.code)
                        startService(startAct)
                    } else {
                        RWLoggingService.getInstance()!!
                                .sendCommand(LocationLoggerThread.LoggingStateCommand.Resume)
                    }
                }
                // With a trip, sends the same broadcast as the notification's pause action;
                // without one, tells the watch it is paused.
                WearControlCommands.PAUSE -> {
                    if (TrouteDao.latestTripId != null) {
                        sendBroadcast(RWLoggingService.getStartIntent())
                    } else {
                        sendWearMessage(WearControlCommands.PAUSED)
                    }
                }
                // The watch and local listeners get COMPLETED even when there is no trip to save.
                WearControlCommands.COMPLETE -> {
                    TrouteDao.latestTripId?.let {
                        TrouteMetadata(it).autoSave.value = "true"
                        TrouteDao.updateDefaultGear(it)
                        UploadService.startService(this)
                    }

                    sendWearMessage(WearControlCommands.COMPLETED)
                    sendControlIntent(WearControlCommands.COMPLETED, null)
                }
                else -> {
                    // Any other command is forwarded with the raw message bytes as its data.
                    sendControlIntent(cmd, messageEvent.data)
                }
            }
        }
    }

    companion object {
        /**
         * Capability name looked up to find the watch nodes to message.
         */
        private val wearPackageName = "com.evdetor.mobile.wear"
    }
}
