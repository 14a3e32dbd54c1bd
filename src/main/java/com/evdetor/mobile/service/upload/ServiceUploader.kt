/*
 * Drives one upload stream for UploadService: it decides when the next upload may start and keeps
 * a foreground progress notification with a pause or resume action. Control passes from
 * scheduleNext, which posts to a Handler, to processNext, which invokes the subclass's nextAction
 * only when the subclass's request queue is empty, the uploader is not paused and the network
 * allows it. When it cannot go on, it asks the service to refresh its queue, and for a missing
 * network it also adds a waiter to NetworkMonitor that starts the service again. The queue is
 * registered on create and unregistered on destroy.
 */
package com.evdetor.mobile.service.upload

import android.app.PendingIntent
import android.os.Handler
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import app.resources2.AppUtils
import app.track.ExtraKeys
import app.ui.NetworkMonitor
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.activity.BaseHomeActivity
import com.evdetor.mobile.core.async.AsyncRequestHandler
import com.evdetor.mobile.output.RWNotification
import logging.Logger2
import nl.snp.mobile.R

abstract class ServiceUploader(protected val uploadService: UploadService) : LifecycleObserver {
    /**
     * Built without a looper argument, so it posts to the looper of the thread that creates the
     * uploader, and processNext never runs inside the caller of scheduleNext.
     */
    private val handler = Handler()
    /**
     * Nothing in this class sets it, so Wi-Fi is demanded only when a subclass overrides
     * isWifiRequired.
     */
    private var wifiRequired = false
    private var notificationBuilder: NotificationCompat.Builder? = null

    private var totalCount = 0
    private var completedCount = 0

    private var paused = false

    protected abstract val nextAction: (() -> Unit)?
    protected abstract val requestQueue: AsyncRequestHandler

    protected abstract val notificationText: NotificationText

    protected abstract val concurrencyLimit: Int

    class NotificationText(val content: String, val ticker: String) {
        constructor(content: Int, ticker: Int): this(AppUtils.getString(content), AppUtils.getString(ticker))
    }

    protected fun getService(): UploadService {
        return uploadService
    }

    private fun buildNotification(): NotificationCompat.Builder {
        // Every rebuild, including each pause and each resume, restarts progress at zero out of
        // the current concurrencyLimit.
        completedCount = 0
        totalCount = concurrencyLimit

        val pendingIntent = PendingIntent.getActivity(
                uploadService,
                0,
                AppUtils.newActivityIntent(BaseHomeActivity.getTargetClass()),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // 1338 asks the receiver to resume, 1337 to pause
        val pauseResumeIntent  = AppUtils.newActivityIntent(UploadService.PauseResumeReceiver::class.java).apply {
            putExtra(ExtraKeys.EXTRA_ACTION, if (paused) 1338 else 1337)
        }
        val pauseResumePendingIntent = PendingIntent.getBroadcast(uploadService,0,pauseResumeIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val actionIcon = if (paused) R.drawable.ic_play_circle_outline_white_24dp else R.drawable.ic_pause_circle_outline_white_24dp
        val actionTitle = if (paused) "Resume" else "Pause"
        val contentText = if (paused) getResString(R.string.upload_any_paused) else notificationText.content
        val tickerText = if (paused) getResString(R.string.upload_any_paused) else notificationText.ticker

        return NotificationCompat.Builder(uploadService, RWNotification.Channels.Sync.id)
            .setSmallIcon(R.drawable.notification)
            .setContentTitle(getResString(R.string.upload_notification_title))
            .setContentText(contentText)
            .setTicker(tickerText)
            .setProgress(0, 0, true)
            .setOngoing(true)
            .addAction(actionIcon, actionTitle, pauseResumePendingIntent)
            .setContentIntent(pendingIntent)
            .also { notificationBuilder = it }
    }

    protected fun getResString(resId: Int): String {
        return uploadService.getString(resId)
    }

    private fun updateNotification() {
        // Reuses the builder stored by buildNotification and switches it to determinate progress;
        // for example, a total of 5 with 2 completed shows two fifths of the bar.
        val notification = (notificationBuilder ?: buildNotification())
                .setProgress(totalCount, completedCount, false)
                .build()

        uploadService.startForeground(1338, notification)
    }

    protected fun haltWithFailure() {
        // The retry action goes to the internet monitor's waiters, and nothing schedules a next
        // upload here.
        NetworkMonitor.getInstance().internet.waiters.add(FailureRetryAction)
        uploadService.refreshQueue()
    }

    fun pause() {
        paused = true
        buildNotification()
        updateNotification()
    }

    fun resume() {
        paused = false
        buildNotification()
        updateNotification()

        // When requests are still queued there is no point in scheduling, because processNext
        // would do nothing.
        if (!requestQueue.hasRequests()) {
            scheduleNext()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun start() {
        buildNotification()
        requestQueue.register(javaClass.name)
    }

    private fun processNext() {
        // The getter recomputes on every access, so it is read once into a local, which also lets
        // the else branch smart-cast it to non-null.
        val nextAction = this.nextAction

        if (!requestQueue.hasRequests()) {
            // Order matters: an empty source ends the stream even while paused, and pause is
            // checked before the network, so a paused uploader adds no network waiters.
            when {
                nextAction == null -> {
                    uploadService.refreshQueue()
                }

                paused -> {
                    Logger2.info("uploadNext: paused")
                    // While paused, nothing is invoked and nothing is rescheduled; resume restarts
                    // the chain.
                    updateNotification()
                }

                isWifiRequired && !NetworkMonitor.getInstance().wifi.hasNetworks -> {
                    Logger2.info("_uploadNext: bailing due to no wifi")
                    NetworkMonitor.getInstance().wifi.waiters.add(NoWifiAction)
                    uploadService.refreshQueue()
                }

                !NetworkMonitor.getInstance().internet.hasNetworks -> {
                    Logger2.info("_uploadNext: bailing due to no internet")
                    NetworkMonitor.getInstance().internet.waiters.add(NoInternetAction)
                    uploadService.refreshQueue()
                }

                else -> {
                    nextAction.invoke()
                    updateNotification()
                }
            }
        }
    }

    fun scheduleNext() {
        Logger2.info("${javaClass.name}: uploadNext")
        handler.post { processNext() }
    }

    protected open val isWifiRequired: Boolean
        get() = wifiRequired

    protected open fun incrementCompleted() {
        completedCount += 1
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun stop() {
        requestQueue.unRegister()    }

    /**
     * This and the two objects below all do the same thing, starting UploadService again from the
     * application context, and each is a single instance added anew on every bail-out.
     */
    private object NoWifiAction : () -> Unit {
        override fun invoke() {
            UploadService.startService(RWApp.getApp())
        }
    }

    private object NoInternetAction : () -> Unit {
        override fun invoke() {
            UploadService.startService(RWApp.getApp())
        }
    }

    private object FailureRetryAction : () -> Unit {
        override fun invoke() {
            UploadService.startService(RWApp.getApp())
        }
    }

}
