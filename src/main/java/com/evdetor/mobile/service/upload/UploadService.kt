/*
 * Runs a queue of upload stages one after another while the service is alive. onCreate builds the
 * queue: uploads handed in through addInProgressUpload come first, then stages that depend on
 * account permissions, then photo removal and photo upload. It registers each stage as a lifecycle
 * observer and starts the first one with runNextUploader. Each runNextUploader call stops the
 * running stage and pops the next one. The service stops itself when the queue is empty, no
 * account exists or the app is offline. The resumed flag and a stored boolean pref carry the
 * paused state across stages and restarts.
 */
package com.evdetor.mobile.service.upload

import app.main.RWAppHelper
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.lifecycle.LifecycleService

import app.resources2.AppUtils
import app.track.ExtraKeys

import com.evdetor.mobile.RWApp
import com.evdetor.mobile.lib.jobs.uploaders.Uploader
import com.evdetor.mobile.lib.model.Account

import logging.Logger2

class UploadService : LifecycleService() {
    private var uploaders: MutableList<ServiceUploader> = mutableListOf()
    private var currentUploader: ServiceUploader? = null
    /**
     * When true, each newly started stage is paused before it is scheduled.
     */
    private var resumed = false

    private fun runNextUploader() {
        Logger2.log("runNextUploader (${uploaders.firstOrNull()?.javaClass?.name})")
        // This check runs before every stage, so losing the account or going offline ends the
        // whole queue, not just one stage.
        if (!Account.get().hasAccount || RWAppHelper.isOffline) {
            stopSelf()
            return
        }

        currentUploader?.stop()

        // Pops the head of the queue. An empty queue leaves currentUploader null and stops the
        // service.
        currentUploader = uploaders.takeIf { it.isNotEmpty() }?.removeAt(0)?.also {
            if (resumed) {
                it.pause()
            }
            it.scheduleNext()
        } ?: null.also {
            stopSelf()
        }
    }

    /**
     * The receiver passes true, which stores the paused pref so later service starts also begin
     * paused.
     */
    fun resume(userBlocked: Boolean = false) {
        if (userBlocked) isUploadPaused = true
        resumed = true
        currentUploader?.pause()
    }

    /**
     * Only userAllowed=true clears a stored pause; a plain call does nothing while the pref is
     * set.
     */
    fun pause(userAllowed: Boolean = false) {
        if (userAllowed) isUploadPaused = false
        else if (isUploadPaused) {
            Logger2.log("Not resuming uploader because paused pref is true")
            return
        }
        resumed = false
        currentUploader?.resume()
    }

    override fun onCreate() {
        super.onCreate()
        Logger2.log("onCreate")
        instance = this
        resumed = false

        (pendingUploads.takeIf { it.isNotEmpty() })?.let {
            uploaders.add(InProgressServiceUploader(this, it.toList()))
            pendingUploads.clear()
        }

        if (Account.get().hasPermission(Account.Permission.UploadRoutes)) {
            uploaders.add(RoutesServiceUploader(this))
        }
        if (Account.get().hasPermission(Account.Permission.UploadTrips)) {
            uploaders.addAll(listOf(
                TrouteUpdatesServiceUploader(this),
                RidesServiceUploader(this),
                LiveLogPhotosServiceUploader(this),
            ))
        }
        uploaders.add(PhotosServiceRemover(this))
        uploaders.add(PhotosServiceUploader(this))

        for (uploader in uploaders) {
            lifecycle.addObserver(uploader)
        }

        // Reapplies a stored pause so the first stage starts paused.
        if (isUploadPaused) {
            resume()
        }
        runNextUploader()
    }

    override fun onDestroy() {
        Logger2.log("onDestroy")
        instance = null
        uploaders.clear()
        super.onDestroy()
    }

    /**
     * Kept in a shared pref, so it outlives this service instance.
     */
    private var isUploadPaused: Boolean
        get() = AppUtils.getBooleanPref(this, "com.evdetor.mobile.settings.UPLOAD_PAUSED", false)
        set(value) = AppUtils.writeBooleanPref(this, "com.evdetor.mobile.settings.UPLOAD_PAUSED", value)

    fun refreshQueue() {
        runNextUploader()
    }


    /**
     * Maps the action extra 1337 to resume(true) and 1338 to pause(true). Any other value does
     * nothing, and so does a missing service instance.
     */
    class PauseResumeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getIntExtra(ExtraKeys.EXTRA_ACTION, 0)) {
                1337 -> UploadService.runningService?.resume(true)
                1338 -> UploadService.runningService?.pause(true)
            }
        }

        companion object
    }

    companion object {
        private var instance: UploadService? = null
        /**
         * Static, so uploads added while no service runs wait here for the next onCreate.
         */
        private val pendingUploads: MutableList<Uploader> = mutableListOf()

        val runningService: UploadService?
            get() = instance

        @JvmStatic
        fun startService(c: Context) {
            // startService can throw IllegalStateException; it is logged so callers carry on.
            try {
                c.startService(AppUtils.newActivityIntent(UploadService::class.java))
            } catch (e: IllegalStateException) {
                Logger2.error(e, "Could not start upload service")
            }
        }
        fun addInProgressUpload(uploader: Uploader) {
            Logger2.log("addInProgressUpload: $uploader")
            pendingUploads.add(uploader)
        }
    }
}
