/*
 * Receives Firebase Cloud Messaging data messages and token refreshes. An "up" message fetches the
 * server's notification list inline and reconciles it with the system tray: unseen entries not yet
 * shown are posted, and entries no longer unseen are cancelled. Other message types build a
 * notification directly, with a deep-link intent and an id both chosen from the message's type and
 * id fields. Notifications with an image load it on the handler thread through Picasso before
 * posting. Broadcasts for open and dismiss go to NotificationReceiver.
 */
package com.evdetor.mobile.receivers

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder
import app.ui.transform.PhotoTransformation
import app.jobs.FcmRegistrationJob
import app.jobs.net.NotificationsRequest
import app.jobs2.TrouteRemoteJob
import logging.Logger2
import app.resources2.AppUtils
import app.sync.PendingLogUploadJob
import app.track.ExtraKeys
import app.ui.ImageLoader
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.evdetor.mobile.activity.SegmentDetailActivity
import com.evdetor.mobile.activity.TrouteShowActivity
import com.evdetor.mobile.activity.UserDetailActivity
import com.evdetor.mobile.activity.goals.ViewGoalActivity
import com.evdetor.mobile.core.async.jobs.RWAsyncJob
import com.evdetor.mobile.lib.model.notifications.Notification
import com.evdetor.mobile.lib.model.notifications.NotificationTarget
import com.evdetor.mobile.lib.model.notifications.ReadStatus
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteRemoteId
import com.evdetor.mobile.output.RWNotification
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import nl.snp.mobile.R

class FCMMessageService : FirebaseMessagingService() {
    /**
     * A no-argument Handler binds to the looper of the thread that first touches it; onCreate
     * forces this on the main thread.
     */
    private val handler: Handler by lazy { Handler() }
    private val notificationManager: NotificationManagerCompat by lazy { NotificationManagerCompat.from(this) }
    // Image targets held strongly until their load completes; touched only on the handler thread.
    private val pendingTargets = mutableSetOf<Target>()

    /**
     * The builder is finished on the calling thread and notify runs on the handler. Reusing an id
     * replaces the shown notification.
     */
    private fun postNotification(i: Int, builder: NotificationCompat.Builder, bitmap: Bitmap?) {
        if (bitmap != null) {
            builder.setLargeIcon(bitmap)
        }
        handler.post { notificationManager.notify(i, builder.build()) }
    }

    /**
     * Pairs the activity intent with the request code that newActivityIntent derives.
     */
    private class PendingTarget(val intent: Intent, val requestCode: Int)

    /**
     * id must parse as an Int or toInt throws. Example: id "12" with idn 4 gives 124, and the "0"
     * fallback gives just idn.
     */
    private fun newActivityIntent(cls: Class<*>, id: String, idn: Int): PendingTarget {
        val intent = AppUtils.newActivityIntent(cls)
            .putExtra(ExtraKeys.EXTRA_ID, id)

        // Notification id: object id times ten plus the kind of target
        val rc = id.toInt() * 10 + idn

        return PendingTarget(intent, rc)
    }

    private fun showNotification(notification: Notification) {
        // Callers must pass a notification whose text_target is non-null; updateNotifications
        // filters out the others.
        val textTarget: NotificationTarget = notification.text_target!!
        val targetIntent = AppUtils.newUriViewIntent(textTarget.uri).putExtra(ExtraKeys.EXTRA_NOTIFICATION, notification.id)

        val intent = AppUtils.newActivityIntent(NotificationReceiver::class.java)
            .putExtra(ExtraKeys.EXTRA_NOTIFICATION, targetIntent)
            .putExtra(ExtraKeys.EXTRA_ACTION, NotificationReceiver.OPEN)

        val clearIntent = AppUtils.newActivityIntent(NotificationReceiver::class.java)
            .putExtra(ExtraKeys.EXTRA_NOTIFICATION, targetIntent)
            .putExtra(ExtraKeys.EXTRA_ACTION, NotificationReceiver.CANCEL)
        // Both broadcasts target NotificationReceiver and differ only in extras, which
        // PendingIntent matching ignores. Distinct request codes derived from the notification id
        // keep them apart. FLAG_ONE_SHOT allows each to fire once.
        val clearPendingIntent = PendingIntent.getBroadcast(this, notification.id.toInt() * 2, clearIntent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)

        val pendingIntent = PendingIntent.getBroadcast(this, notification.id.toInt() * 2 + 1, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
        // The notification id from the server also becomes the system notification id, which lets
        // updateNotifications find it again.
        val builder = NotificationCompat.Builder(this, RWNotification.Channels.Notifications.id)
            .setSmallIcon(R.drawable.notification)
            .setContentTitle(notification.title)
            .setContentText(notification.lockscreen_hint)
            .setAutoCancel(true)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setDeleteIntent(clearPendingIntent)
            .setContentIntent(pendingIntent)


        if (notification.image != null) {
            handler.post {
                val target = object : Target {
                    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                        pendingTargets.remove(this)
                        Logger2.error(e, "Failed to load bitmap")
                        // A failed image load still posts the notification, just without a large
                        // icon.
                        postNotification(notification.id.toInt(), builder, null)
                    }

                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                        // ignored
                    }

                    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                        pendingTargets.remove(this)
                        postNotification(notification.id.toInt(), builder, bitmap)
                    }
                }
                // Picasso keeps only a weak reference to a Target, so this set keeps the target
                // alive until a callback removes it.
                pendingTargets.add(target)
                ImageLoader.loadUrl(notification.image).transform(PhotoTransformation()).into(target)
            }
        } else {
            postNotification(notification.id.toInt(), builder, null)
        }
    }

    private fun updateNotifications(notifications: List<Notification>) {
        val manager =
            this.getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Before API 23 the active set is empty, so every unseen entry with a target is posted and
        // nothing is cancelled.
        val activeNotifications = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            manager.activeNotifications.map { it.id }.toHashSet()
        } else {
            hashSetOf()
        }

        // Every status other than Unseen counts as read here.
        val (unreadNotifications, readNotifications) = notifications.partition { it.read_status == ReadStatus.Unseen }

        // Unseen entries already in the tray are skipped so they do not alert again.
        val showNotifications = unreadNotifications.filter {
            (!activeNotifications.contains(it.id.toInt())) && (it.text_target != null)
        }


        val clearNotifications =
            readNotifications.filter { activeNotifications.contains(it.id.toInt()) }

        for (notification in clearNotifications) {
            manager.cancel(notification.id.toInt())
        }

        for (notification in showNotifications) {
            showNotification(notification)
        }
    }

    private fun onNotificationsFetched(job: RWAsyncJob) {
        (job as? NotificationsRequest)?.response?.also {
            updateNotifications(it.results)
        }
    }

    private fun fetchNotifications() {
        // The request runs inline rather than being enqueued. FirebaseMessagingService calls
        // onMessageReceived off the main thread, so this blocking call does not stall the UI.
        val job = NotificationsRequest().setSuccessCallback(::onNotificationsFetched)
        job.doWork()
        job.deliver(null)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data

        // Messages without a type are dropped.
        val type = data["type"] ?: return


        if (type == "up") {
            fetchNotifications()
            return
        }


        val builder = NotificationCompat.Builder(this, RWNotification.Channels.Notifications.id)
            .setSmallIcon(R.drawable.notification)
            .setContentTitle(data["title"])
            .setContentText(data["message"])
            .setAutoCancel(true)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setStyle(NotificationCompat.BigTextStyle().bigText(data["message"]))

        // i is used as both the PendingIntent request code and the notification id. Every branch
        // that yields no intent sets it to 0.
        var i = 1

        val intent: Intent? = when (type) {
            "goal" -> newActivityIntent(ViewGoalActivity::class.java, data["id"] ?: "0", 4).apply { i = requestCode }.intent

            "segment" -> newActivityIntent(SegmentDetailActivity::class.java, data["id2"] ?: "0", 3).apply { i = requestCode }.intent.putExtra(ExtraKeys.EXTRA_ID, data["id"])

            "user" -> newActivityIntent(UserDetailActivity::class.java, data["id"] ?: "0", 2).apply { i = requestCode }.intent

            "util" -> {
                when (data["action"]) {
                    "logs" -> PendingLogUploadJob().enqueue()
                }
                i = 0
                null
            }

            "url" -> {
                // This branch leaves i at 1, so url notifications share id 1 and each replaces the
                // previous one.
                val dest = data["url"]
                if (dest != null) {
                    AppUtils.newUriViewIntent(Uri.parse(dest))
                } else {
                    i = 0
                    null
                }
            }

            "route", "trip" -> {
                val id = data["id"] ?: "0"
                val trouteId = TrouteRemoteId.make(id)
                // Same scheme with kind 1: trip id 5 gives i = 51.
                i = 1 + (id.toInt() * 10)
                val troute = Troute(trouteId, Troute.Type.fromString(type), "")
                val action = data["action"]

                (if (action == "prompt_download") {
                    TrouteShowActivity.PageIntentBuilder.DownloadPageIntent()
                } else if (data["hint"] == "comment") {
                    TrouteShowActivity.PageIntentBuilder.CommentsPageIntent()
                } else {
                    null
                }).let {
                    it?.buildIntent(troute) ?: troute.viewIntent
                }.also {
                    val speech = data["speech"]
                    // Speech is acted on only for trips, and the job is enqueued whether or not
                    // the notification is later shown.
                    if ((speech != null) && (type == "trip")) {
                        TrouteRemoteJob(id, speech)
                            .setTag("com.evdetor.mobile.lib.metrics.NAV_AND_STATS")
                            .enqueue()
                    }
                }
            }

            else -> {
                i = 0
                null
            }
        }

        // Types that yield no intent, including util, post no notification at all.
        if (intent != null) {
            // FLAG_UPDATE_CURRENT lets a later message with the same i replace the extras of the
            // existing PendingIntent.
            builder.setContentIntent(TaskStackBuilder.create(this).addNextIntentWithParentStack(intent).getPendingIntent(i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            NotificationManagerCompat.from(this).notify(i, builder.build())
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Touching both lazy values here creates them on the main thread, binding the Handler to
        // the main looper.
        handler
        notificationManager
    }

    override fun onNewToken(token: String) {
        Logger2.log("onNewToken")

        // Each refreshed token is handed to the registration job.
        FcmRegistrationJob.register(token)
    }

    companion object
}
