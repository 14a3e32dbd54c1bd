package com.evdetor.mobile.service

import app.database.TrouteDao
import app.jobs.TripUploadJob
import app.resources2.AppUtils
import app.track.ExtraKeys
import app.storage.RecordingStateChecks

import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WearableListenerService
import com.evdetor.mobile.core.Constants
import com.evdetor.mobile.core.Constants.WearControlCommands
import com.evdetor.mobile.lib.model.troutes.TrouteMetadata
import com.evdetor.mobile.service.upload.UploadService

/**
 * Relays control messages between the watch and the logging service, and uploads rides the watch
 * has synced.
 */
class PhoneWearListenerService : WearableListenerService() , com.google.android.gms.wearable.b_2.a_2 {
    private val localBroadcastManager = v0.a_2.b(this)

    private fun sendToConnectedNodes(client: MessageClient, cmd: ByteArray, res: p6.j_2<*>) {
        // An unsuccessful lookup sends nothing and is not retried.
        if (!res.q()) { return }

        val nodes = (res.m() as s6.a_2).o0()

        nodes.filter { it.D0() }
                .forEach {
                    client.sendMessage(it.getId(), "/rwgps/control", cmd)
                }
    }

    private fun sendControlIntent(cmd: WearControlCommands, arg: ByteArray?) {
        val broadcast = AppUtils.getGlobalIntent(Constants.INTENT_CONTROL)
        broadcast.putExtra(ExtraKeys.WEAR_COMMAND, cmd.ordinal)
        broadcast.putExtra(ExtraKeys.WEAR_DATA, arg)
        localBroadcastManager.d(broadcast)
    }

    private fun sendWearMessage(cmd: WearControlCommands) {
        // Encoded as a single byte ordinal, so both sides need the same enum order. Ordinals above
        // 127 wrap to negative and fail on decode.
        val cmdArr = byteArrayOf(cmd.ordinal.toByte())

        val client = Wearable.getMessageClient(this)
        Wearable.getCapabilityClient(this)
                .getCapability(wearPackageName, CapabilityClient.FILTER_REACHABLE)
                .c { sendToConnectedNodes(client, cmdArr, it) }
    }

    override fun onDataChanged(dataEventBuffer: s6.c_2) {
        // Keeps only type 1 events whose path starts with "/rwgps/rides". A null path throws.
        val changed = dataEventBuffer.asSequence()
                .mapNotNull { (it as s6.b_2).takeIf { it.getType() == 1 } }
                .mapNotNull {
                    val item = it.i()
                    item.b1().path!!.takeIf { it.startsWith("/rwgps/rides") }?.let {
                        item
                    }
                }
                .toList()

        if (changed.isNotEmpty()) {
            TripUploadJob(changed).start()
        }
    }

    override fun onMessageReceived(messageEvent: s6.i_2) {
        if (messageEvent.s() == "/rwgps/control") {
            // The first byte is the ordinal. An empty payload or an unknown ordinal throws.
            val cmd = WearControlCommands.values()[messageEvent.o()[0].toInt()]

            logging.Logger2.log("Control Message: %s", cmd.toString())

            when (cmd) {
                WearControlCommands.START -> {
                    // A trip is created first if none exists, so the service has one to record
                    // into.
                    if (TrouteDao.findLatestTripId() == null) {
                        TrouteDao.createLocalTrip()
                    }

                    // Starts the service in Warmup if it is not running, otherwise resumes it.
                    if (RWLoggingService.getInstance() == null) {
                        val startAct = AppUtils.getLocalIntent(RWLoggingService::class.java)
                        startAct.putExtra(ExtraKeys.LOGGING_COMMAND, RecordingStateChecks.Warmup.id)
                        startService(startAct)
                    } else {
                        RWLoggingService.getInstance()!!
                                .sendCommand(LocationLoggerThread.LoggingStateCommand.Resume)
                    }
                }
                WearControlCommands.PAUSE -> {
                    if (TrouteDao.findLatestTripId() != null) {
                        sendBroadcast(RWLoggingService.getStartIntent())
                    } else {
                        // With no trip there is nothing to pause, so the watch is told it is
                        // paused directly.
                        sendWearMessage(WearControlCommands.PAUSED)
                    }
                }
                WearControlCommands.COMPLETE -> {
                    TrouteDao.findLatestTripId()?.let {
                        TrouteMetadata(it).autoSave.value = "true"
                        TrouteDao.LocalTrouteStore.updateDefaultGear(it)
                        UploadService.getInstance(this)
                    }

                    // Sent whether or not a trip was found, so the watch never waits.
                    sendWearMessage(WearControlCommands.COMPLETED)
                    sendControlIntent(WearControlCommands.COMPLETED, null)
                }
                else -> {
                    // The whole payload is forwarded, including the leading command byte.
                    sendControlIntent(cmd, messageEvent.o())
                }
            }
        }
    }

    companion object {
        private val wearPackageName = "com.evdetor.mobile.wear"
    }
}
