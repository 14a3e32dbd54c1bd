package com.evdetor.mobile.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.evdetor.mobile.RWApp
import app.track.ExtraKeys
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.main.RWAppHelper
import notifications.MarkSeenRequest
import app.resources2.AppUtils

class NotificationReceiver : BroadcastReceiver() {
    companion object {
        // Values of the EXTRA_ACTION extra the notifications carry.
        const val OPEN = 6
        const val CANCEL = 7
    }

    override fun onReceive(context: Context, intent: Intent) {
        val type = intent.getIntExtra(ExtraKeys.EXTRA_ACTION, -1)
        // Without a click intent there is nothing to mark as seen or open, so the broadcast is
        // dropped.
        val clickIntent = intent.getParcelableExtra<Intent>(ExtraKeys.EXTRA_NOTIFICATION) ?: return
        val notifUUID = clickIntent.getStringExtra(ExtraKeys.EXTRA_NOTIFICATION)
        if (notifUUID != null) {
            // Marking as seen runs on the app scope off the main thread and is not awaited, so
            // onReceive returns at once.
            RWAppHelper.instance.getAppScope().launch(Dispatchers.Default) {
                MarkSeenRequest(listOf(notifUUID)).doWork()
            }
        }

        // Only the OPEN action opens the click intent
        if (type == OPEN) {
            // Pins the click intent to this app's package so only its own activities can resolve
            // it; started from the app context, it needs a task of its own.
            clickIntent.setPackage(RWApp.getApp().applicationInfo.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            try {
                ContextCompat.startActivity(RWApp.getApp(), clickIntent, null)
            } catch (e: Exception) {
                // Retry the same data with the app's own scheme
                val data = clickIntent.data
                // With no data URI there is nothing to retry, and the failure is dropped.
                if (data != null) {
                    try {
                        ContextCompat.startActivity(
                            RWApp.getApp(),
                            AppUtils.newUriViewIntent(data.buildUpon().scheme("rwgpsx").build()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            null
                        )
                    } catch (e2: Exception) {
                    }
                }
            }
        }
    }
}
