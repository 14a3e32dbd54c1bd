/*
 * Starts a system share chooser for an ACTION_SEND intent that the caller fills in, and, on API 22
 * and up, records which target the user picked. launchShare clears chosenComponent and builds the
 * chooser. On newer devices it attaches a broadcast PendingIntent aimed at this receiver class;
 * when the user picks a target, onReceive stores it in chosenComponent. share starts the chooser
 * from an activity and returns whether that callback is expected, so the caller knows whether
 * chosenComponent can ever be filled.
 */
package com.evdetor.mobile.receivers

import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import logging.Logger2
import app.main.RWAppHelper
import nl.snp.mobile.R
import app.resources2.AppUtils

class ShareHelper : BroadcastReceiver() {
    companion object {
        var chosenComponent: ComponentName? = null
            private set

        class ShareLaunch(val intent: Intent, val callbackEnabled: Boolean)

        @SuppressLint("ObsoleteSdkInt")
        fun launchShare(customize: Intent.() -> Unit): ShareLaunch {
            /**
             * Cleared first so a component recorded for an earlier share is not read as this
             * share's choice.
             */
            chosenComponent = null

            val sendIntent = AppUtils.newActionIntent(Intent.ACTION_SEND)
            customize(sendIntent)
            val title = AppUtils.getString(R.string.share)
            Logger2.log("launchShare: $sendIntent")

            var cb = false
            val chooserIntent: Intent
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // The chooser reports the picked component back to this receiver
                val intent = AppUtils.newActivityIntent(ShareHelper::class.java)
                // FLAG_MUTABLE lets the chooser add EXTRA_CHOSEN_COMPONENT to the broadcast.
                // FLAG_UPDATE_CURRENT with request code 0 makes repeated shares reuse the same
                // PendingIntent.
                val sender = PendingIntent.getBroadcast(RWAppHelper.instance, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE).intentSender
                // Only this branch sets the flag; below API 22 no broadcast comes back and
                // chosenComponent stays null.
                cb = true
                chooserIntent = Intent.createChooser(sendIntent, title, sender)
            } else {
                chooserIntent = Intent.createChooser(sendIntent, title)
            }

            return ShareLaunch(chooserIntent, cb)
        }

        fun share(activity: Activity, customize: Intent.() -> Unit): Boolean {
            val launch = launchShare(customize)
            activity.startActivity(launch.intent)
            return launch.callbackEnabled
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Becomes null when the broadcast has no chosen-component extra.
        chosenComponent = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT)
        Logger2.log("onRecieve: ${chosenComponent?.flattenToShortString()}")
    }
}
