/*
 * Keeps two notifications for a logging service: a base status notification (id 1337) with a
 * pause-labelled action, and a navigation notification (id 1345) drawn from custom remote views
 * with a refresh action. startForegroundNotification promotes the service and registers dataSync,
 * whose callbacks store the stats calculator or nav source and call refresh. refresh redraws the
 * nav notification or cancels it, then rewrites the base title and text from loggingState and the
 * stats. Nothing is posted unless foreground is set, and stopForegroundNotification clears the
 * flag, unregisters dataSync and removes both notifications.
 */
package com.evdetor.mobile.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.TransactionTooLargeException
import android.widget.RemoteViews

import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import androidx.media.app.NotificationCompat.MediaStyle

import com.google.firebase.crashlytics.FirebaseCrashlytics

import app.resources2.AppUtils

import app.jobs2.NoopJob
import app.storage.RecordMapContext
import app.storage.RecordingStateChecks
import app.track.ExtraKeys

import com.evdetor.mobile.RWApp
import com.evdetor.mobile.activity.recording.RouteLoggingActivity
import com.evdetor.mobile.core.async.AsyncRequestHandler
import com.evdetor.mobile.core.model.RWConvert
import com.evdetor.mobile.core.model.RWConvertBase
import com.evdetor.mobile.lib.jobs.NavJob
import com.evdetor.mobile.lib.jobs.RideStatsCalculator
import com.evdetor.mobile.lib.nav.NavData
import com.evdetor.mobile.output.RWNotification

import nav.cues.assetId
import nav.cues.actionText as cueActionText

import nl.snp.mobile.R

import java.util.Date

class LoggingNotifier(private val service: Service) {
    /**
     * Set by dataSync; while null, refresh leaves the base notification's title and text as they
     * were.
     */
    private var rideStatsCalculator: RideStatsCalculator? = null
    /**
     * Null means no navigation, and refresh then cancels the nav notification.
     */
    private var navSource: NavJob? = null
    /**
     * Gates every notify call; true only between startForegroundNotification and
     * stopForegroundNotification.
     */
    private var foreground = false

    /**
     * Last content written to the nav views, used both to skip unchanged updates and to pick which
     * view fields to rewrite; null means nothing is shown.
     */
    private var lastNavDisplay: NavDisplayData? = null

    /**
     * One mutable builder that refresh edits and builds again on each update, so title and text
     * carry over between calls.
     */
    private val baseNotification: NotificationCompat.Builder =
            createBaseBuilder()
                    .addAction(R.drawable.ic_pause_circle_outline_white_24dp,
                            service.getString(R.string.pause),
                            PendingIntent.getBroadcast(service, 0, RWLoggingService.getStartIntent(), PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE))

    /**
     * Kept for the object's lifetime: values set earlier stay on these views, so updateViews only
     * writes the fields that differ from lastNavDisplay.
     */
    private val smallView = RemoteViews(RWApp.getApp().packageName, R.layout.notification_nav)
    private val bigView = RemoteViews(RWApp.getApp().packageName, R.layout.notification_nav_big)

    /**
     * Built once and reposted by showNavNotification; only the refresh action, index 0, shows in
     * the compact view.
     */
    private val notification =
            createBaseBuilder()
                    .addAction(R.drawable.ic_refresh_black_24dp, service.getString(R.string.refresh), createRefreshIntent())
                    .setStyle(MediaStyle().setShowActionsInCompactView(0))
                    .setCustomContentView(smallView)
                    .setCustomBigContentView(bigView)
                    .build()

    private val notificationManager: NotificationManager =
            service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Callbacks for the registration made in startForegroundNotification, one overload per job
     * type; a NavJob result only stores the source and is shown on the next refresh.
     */
    private val dataSync = object : AsyncRequestHandler() {
        fun onRequestOk(r: RideStatsCalculator) {
            rideStatsCalculator = r
            refresh()
        }

        fun onRequestOk(r: NavJob) {
            navSource = r
        }

        // A NoopJob drops navigation, so the refresh that follows cancels the nav notification.
        fun onRequestOk(r: NoopJob) {
            navSource = null
            refresh()
        }
    }

    /**
     * Cancels id 1345 only when something was shown, so repeated calls post nothing.
     */
    private fun clearNavNotification() {
        navSource = null
        if(lastNavDisplay != null) {
            lastNavDisplay = null
            notificationManager.cancel(1345)
        }
    }

    /**
     * Settings shared by both notifications: the logging channel, a tap that opens
     * RouteLoggingActivity over its parent stack, and ongoing so the user cannot swipe it away.
     */
    private fun createBaseBuilder() : NotificationCompat.Builder {
        return NotificationCompat.Builder(service, RWNotification.Channels.Logging.id)
                .setSmallIcon(R.drawable.notification)
                .setContentIntent(TaskStackBuilder.create(service)
                        .addNextIntentWithParentStack(AppUtils.newActivityIntent(RouteLoggingActivity::class.java))
                        .getPendingIntent(1, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
                .setCategory("status")
    }

    /**
     * Stays Warmup until setLoggingState is called.
     */
    private var loggingState: RecordMapContext.RecordMapState = RecordingStateChecks.Warmup

    /**
     * Label shown as the base notification's title; any state not listed gives "Unknown".
     */
    private fun stateName(state: RecordMapContext.RecordMapState) : String {
        return when (state) {
            RecordingStateChecks.Cold -> "Cold"
            RecordingStateChecks.FarLongPause -> "FarLongPause"
            RecordingStateChecks.Warmup -> "Warmup"
            RecordingStateChecks.AutoPaused -> "AutoPaused"
            RecordingStateChecks.Recording -> "Recording"
            RecordingStateChecks.AwaitingGPS -> "AwaitingGPS"
            RecordingStateChecks.Paused -> "Paused"
            RecordingStateChecks.ShuttingDown -> "ShuttingDown"
            else -> "Unknown"
        }
    }

    /**
     * The new state reaches the screen only when stats exist and the service is in the foreground.
     */
    fun setLoggingState(value: RecordMapContext.RecordMapState) {
        loggingState = value
        refresh()
    }

    /**
     * Broadcast limited to this package, carrying command 2 under LOGGING_COMMAND; request code 1
     * keeps it apart from the pause broadcast, which uses 0.
     */
    private fun createRefreshIntent() : PendingIntent {
        val onToggleRefresh=  Intent()
        onToggleRefresh.action = ExtraKeys.NOTIFICATION_ACTION
        onToggleRefresh.setPackage(service.packageName)
        onToggleRefresh.putExtra(ExtraKeys.LOGGING_COMMAND,2)
        return PendingIntent.getBroadcast(service, 1, onToggleRefresh, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Snapshot of what the nav notification shows; equality over all four fields lets
     * showNavNotification skip repeated content.
     */
    private class NavDisplayData(
            private val title: String,
            private val cueName: String,
            private val eta: String,
            @param:DrawableRes
            private val icon: Int) {

        // Runs the update on the small view (and on the big one if asked) when the value has changed
        private inline fun <T> updateIfChanged(
                small : RemoteViews,
                big: RemoteViews,
                a: T?,
                b:T?,
                updateLarge : Boolean,
                l: (RemoteViews) -> Unit)
        {
            if (a != b) {
                l(small)
                if (updateLarge) {
                    l(big)
                }
            }
        }

        /**
         * With prev null, each old value is null and differs from the new one, so the first
         * display writes every field; the ETA is written to the small view only.
         */
        fun updateViews(prev: NavDisplayData?, small: RemoteViews, big: RemoteViews) {
            updateIfChanged(small, big, prev?.icon, icon, true) {
                it.setImageViewResource(R.id.v_image, icon)
            }
            updateIfChanged(small, big, prev?.title, title, true) {
                it.setCharSequence(R.id.v_notification_first, "setText", title)
            }
            updateIfChanged(small, big, prev?.cueName, cueName, true) {
                it.setCharSequence(R.id.v_notification_second, "setText", cueName)
            }
            updateIfChanged(small, big, prev?.eta, eta, false) {
                it.setCharSequence(R.id.v_notification_third, "setText", eta)
            }
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is NavDisplayData) return false

            if (title != other.title) return false
            if (cueName != other.cueName) return false
            if (eta != other.eta) return false
            if (icon != other.icon) return false

            return true
        }

        override fun hashCode(): Int {
            var result = title.hashCode()
            result = 31 * result + cueName.hashCode()
            result = 31 * result + eta.hashCode()
            result = 31 * result + icon
            return result
        }

        override fun toString(): String {
            return "NavDisplayData(title=$title, cueName=$cueName, eta=$eta, icon=$icon)"
        }
    }

    /**
     * Off course gives a fixed title, blank cue and ETA, and the danger icon; otherwise the title,
     * cue note, ETA and cue icon come from the nav data.
     */
    private fun showNavNotification(data: NavData) {
        val navDisplay =
            if (data.offCourse) {
                NavDisplayData(
                        service.getString(R.string.off_course),
                        "",
                        "",
                        R.drawable.ic_dir_danger
                )
            } else {
                val title: String
                // A heading of 0.0 shows the no-cue text; otherwise heading is split by
                // getLocalizedDistanceRolloverSplit and both parts fill the title format after the
                // cue action text.
                if (data.heading == 0.0) {
                    title = service.getString(R.string.nav_no_cue)
                } else {
                    val actionText = data.cue?.cueActionText ?: ""
                    val split = RWConvertBase.getLocalizedDistanceRolloverSplit(
                            data.heading,
                            RWConvertBase.RoundType.NoDecimals,
                            RWConvertBase.RoundType.One)
                    title = service.getString(R.string.nav_notification_title, actionText, split[0], split[1])
                }
                // Remaining seconds become a clock time: 90 seconds gives 90000 ms added to now,
                // formatted short; zero or negative leaves the ETA blank.
                val etaSeconds = data.nearest.remaining
                val etaString: String
                if (etaSeconds > 0) {
                    val etaMilli = (etaSeconds * 1000).toLong()
                    val eta = Date(System.currentTimeMillis() + etaMilli)
                    val etaFmt = AppUtils.getFormattedString(R.string.eta_n, RWConvert.formatTimeShort.format(eta)) ?: ""
                    etaString = etaFmt
                } else {
                    etaString = ""
                }
                NavDisplayData(
                        title,
                        data.cue?.note ?: "",
                        etaString,
                        data.cue?.assetId ?: R.drawable.ic_dir_gen
                )
            }

        // Changes made while in the background are not applied and lastNavDisplay is not updated.
        if(foreground &&
                (navDisplay != lastNavDisplay)) {
            logging.Logger2.log("showNavNotification: new: $navDisplay" +
                    " prev: $lastNavDisplay" +
                    ", fore: $foreground")

            // Must run before lastNavDisplay is replaced, since it diffs the new data against the
            // old.
            navDisplay.updateViews(lastNavDisplay, smallView, bigView)
            lastNavDisplay = navDisplay

            // lastNavDisplay is already set, so if this post fails with
            // TransactionTooLargeException, the same content is not retried until it changes.
            try {
                notificationManager.notify(1345, notification)
            } catch (e: TransactionTooLargeException) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }

    /**
     * Handles navigation first, then updates the base text from the stats if there are any, and
     * posts it only when in the foreground.
     */
    private fun refresh() {
        val cur = navSource
        val navdata = cur?.navData
        if(navdata != null) {
            showNavNotification(navdata)
        } else {
            clearNavNotification()
        }

        rideStatsCalculator?.let { stats ->
            baseNotification.setContentTitle(stateName(loggingState))
            baseNotification
                    .setContentText(service.getString(R.string.notification_summary,
                            RWConvertBase.getDuration(stats.elapsedTime, true, false, false),
                            RWConvertBase.getDistanceBig(stats.intervals.distance)))
        }

        if (foreground) {
            notificationManager.notify(1337, baseNotification.build())
        }
    }

    /**
     * Calling it again while in the foreground only logs.
     */
    fun startForegroundNotification() {
        logging.Logger2.log("startForeground (already foreground: $foreground)")
        if (!foreground) {
            foreground = true
            dataSync.register("com.evdetor.mobile.lib.metrics.NAV_AND_STATS")
            // Until stats arrive the text shows the state name; the first refresh with stats moves
            // the state into the title and puts the summary in the text.
            baseNotification.setContentText(stateName(loggingState))
            service.startForeground(1337, baseNotification.build())
        }
    }

    /**
     * Runs in full even if not in the foreground; stopForeground(true) removes the base
     * notification and clearNavNotification cancels the nav one.
     */
    fun stopForegroundNotification() {
        logging.Logger2.log("stopForeground")

        foreground = false
        dataSync.unRegister()
        service.stopForeground(true)
        clearNavNotification()
    }
}
