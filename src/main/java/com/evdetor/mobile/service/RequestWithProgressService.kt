/*
 * Runs RWAsyncJob work per tag inside a bound service and reports progress and results either to
 * an attached SyncClient or, when none is attached, to that tag's notification. Clients use
 * SyncBinder to register a tag, submit jobs and unregister. Each tag is a DataSync that holds its
 * notification builder and any result that arrived while no client was attached. After each
 * completion and each unbind, cleanup decides whether the service goes to the foreground, waits 15
 * seconds, or stops.
 */
package com.evdetor.mobile.service

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.evdetor.mobile.core.async.AsyncRequestHandler
import com.evdetor.mobile.core.async.jobs.RWAsyncJob
import com.evdetor.mobile.output.RWNotification
import app.jobs2.IndexedJob
import logging.Logger2
import nl.snp.mobile.R
import java.util.HashMap

class RequestWithProgressService: Service() {
    interface SyncClient {
        fun onProgress(offset: Int, total: Int)
        fun onComplete(request: RWAsyncJob, error: Boolean)
    }

    data class RWPConfig (
        val message: String,
        val completeMessage: String,
        val intent: Intent
    )

    /**
     * Handles one tag's jobs; its id is both its notification id and its foreground id.
     */
    private inner class DataSync(val config: RWPConfig, val id: Int): AsyncRequestHandler() {
        // Results that finished while no client was attached are handed over once one attaches
        var client: SyncClient? = null
            set(client) {
                // Assigned before the checks below because possiblyUpdateNotification reads it.
                field = client
                if (client != null) {
                    // Stored results are handed over once and then cleared.
                    if (completedRequest != null) {
                        client.onComplete(completedRequest!!, false)
                        completedRequest = null
                    }

                    if (failedRequest != null) {
                        client.onComplete(failedRequest!!, true)
                        failedRequest = null
                    }
                }

                // Runs on every assignment: attaching a client cancels this notification, and
                // detaching shows it again while requests remain.
                possiblyUpdateNotification()
            }
        val builder = NotificationCompat.Builder(this@RequestWithProgressService, RWNotification.Channels.Sync.id)
            .setContentTitle(this@RequestWithProgressService.getString(R.string.app_name))
            .setContentText(config.message)
            .setSmallIcon(R.drawable.notification)
            .setContentIntent(PendingIntent.getActivity(this@RequestWithProgressService, 1, config.intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))

        /**
         * Only the latest result of each kind is kept, so a later one overwrites an earlier
         * undelivered one.
         */
        var failedRequest: RWAsyncJob? = null
        var completedRequest: RWAsyncJob? = null

        fun complete(r: RWAsyncJob, error: Boolean) {
            Logger2.log("$tag job complete, failed: $error")

            // An attached client gets the result directly below, so nothing is stored.
            if (client != null) {
                // DO NOTHING!
            } else if (error) {
                failedRequest = r
            } else {
                completedRequest = r
            }

            builder.setContentText(config.completeMessage)
            builder.setProgress(0,0, false)

            client?.onComplete(r, error)

            // Cleanup may move another registration to the foreground or schedule shutdown; force
            // shows the completion text even when hasRequests is false.
            cleanup()
            possiblyUpdateNotification(true)
        }

        override fun onRequestError(r: RWAsyncJob) {
            complete(r, true)
        }

        override fun onRequestOk(r: RWAsyncJob) {
            complete(r, false)
        }

        /**
         * Progress callback for indexed jobs; index is passed on as the total.
         */
        fun onRequestOk(r: IndexedJob) {
            client?.onProgress(r.offset, r.index)
            updateProgress(r.offset, r.index)
        }

        // The notification is only shown while no client is attached
        fun possiblyUpdateNotification(force: Boolean = false) {
            if (client != null) {
                notificationManager.cancel(id)
            } else if (hasRequests() || force) {
                notificationManager.notify(id, builder.build())
            } else {
                notificationManager.cancel(id)
            }
        }

        fun updateProgress(offset: Int, total: Int) {
            // Percentage of offset over total; for example, offset 25 of total 200 gives 12.
            builder.setProgress(100, (100 * (offset.toFloat() / total)).toInt(), false)
            possiblyUpdateNotification()
        }
    }

    private val registrations = HashMap<String, DataSync>(2)
    private val binder = SyncBinder()
    /**
     * Each new registration takes the next id, starting at 2000.
     */
    private var nextId = 2000
    /**
     * A true value stops checkShutdown from stopping the service.
     */
    private var clientConnected = false

    private var foregroundId: Int? = null
    private val handler = Handler()
    private val shutdownTask = Runnable { checkShutdown() }

    private fun cleanup() {
        Logger2.log("Cleanup")
        // Pending jobs keep the service in the foreground, and idle registrations get a 15-second
        // grace period. With no registrations left, the shutdown check runs at once.
        when {
            hasActiveRequests() -> promoteToForeground()
            registrations.isNotEmpty() -> delayShutdown()
            else -> shutdownTask.run()
        }
    }

    private fun delayShutdown() {
        Logger2.log("delaying shutdown")
        removeForeground()
        cancelShutdown()
        handler.postDelayed(shutdownTask, 15000)
    }

    private fun hasActiveRequests(): Boolean = registrations.any { (_, v) -> v.hasRequests() }

    private fun promoteToForeground() {
        // Takes the first registration without a client, and its id and builder become the
        // foreground notification.
        val registration = registrations.values.find { it.client == null }
        var promoted = false

        if (registration != null) {
            promoted = true
            removeForeground()
            foregroundId = registration.id
            startForeground(registration.id, registration.builder.build())
        }

        // When every registration has a client, the service stays in the background and waits to
        // shut down.
        if (!promoted) {
            delayShutdown()
        }
    }

    private fun checkShutdown() {
        // A bound client or pending jobs postpone the stop by another 15 seconds, so this check
        // repeats until both are gone.
        if (clientConnected || hasActiveRequests()) {
            Logger2.log("Re-delaying shutdown")
            delayShutdown()
        } else {
            Logger2.log("Shutting down")
            stopSelf()
        }
    }

    private fun removeForeground() {
        if (foregroundId != null) {
            foregroundId = null
            // Passing true also removes the notification; the null check skips the call when not
            // in the foreground.
            stopForeground(true)
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        Logger2.log("New Client connected")
        clientConnected = true
        cancelShutdown()
        removeForeground()
        return binder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        Logger2.log("All clients unbound")
        clientConnected = false
        cleanup()
        return false
    }

    private fun cancelShutdown() {
        handler.removeCallbacks(shutdownTask)
    }

    /**
     * Created on first use because the service's base context is not yet attached while its fields
     * initialise.
     */
    private val notificationManagerLazy = lazy { NotificationManagerCompat.from(this) }
    private val notificationManager by notificationManagerLazy

    inner class SyncBinder: Binder() {
        fun hasRequests(tag: String): Boolean {
            return registrations[tag]?.hasRequests() ?: false
        }

        fun register(tag: String, client: SyncClient, config: RWPConfig) {
            // An existing tag keeps its DataSync and first config, and only the client is
            // replaced.
            val registration = registrations.getOrPut(tag) {
                val id = nextId++
                val newRegistration = DataSync(config, id)
                newRegistration.register(tag)

                newRegistration
            }

            // The setter delivers stored results to this client and cancels the notification.
            registration.client = client
        }

        fun submitJob(tag: String, job: RWAsyncJob) {
            val registration = registrations[tag] ?: throw IllegalStateException("Cannot submit job before registering")
            registration.doRequest(job)
        }

        fun unregister(tag: String) {
            val registration = registrations[tag]
            if (registration != null) {
                // A registration with pending jobs stays in the map, so its results can be stored
                // and handed to a later register call.
                if (!registration.hasRequests()) {
                    registrations.remove(tag)
                    registration.unRegister()
                }

                // Detaching makes the notification reappear while jobs remain.
                registration.client = null
            }
        }
    }
}
