/*
 * Republishes each system power-save mode change as a Unit on a shared flow, and reads the current
 * mode on demand. register creates one receiver and registers it on the app context for
 * ACTION_POWER_SAVE_MODE_CHANGED. onReceive forwards each matching broadcast into events, and
 * collectors observe it through flow.
 */
package com.evdetor.mobile.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import logging.Logger2
import app.main.RWAppHelper

class PowerSaveModeHelper : BroadcastReceiver() {
    companion object {
        private var instance: PowerSaveModeHelper? = null
        /**
         * With replay 1 and DROP_OLDEST, tryEmit never fails for lack of room, and a collector
         * that subscribes late still gets the last change signal.
         */
        private val events = MutableSharedFlow<Unit>(
            replay = 1,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )

        val flow = events.asSharedFlow()

        /**
         * Falls back to false, with a warning, when the power service can't be obtained.
         */
        fun isPowerSaveMode(): Boolean {
            val powerManager =
                RWAppHelper.instance.getSystemService(Context.POWER_SERVICE) as PowerManager?
                    ?: return false.also { Logger2.warn("isPowerSaveMode: Unable to get system power service") }
            return powerManager.isPowerSaveMode
        }

        fun register() {
            Logger2.log("PowerSaveModeHelper.register")
            val inst = instance
            // Once instance is set, later calls log and return, so the receiver is registered at
            // most once.
            if (inst != null) {
                Logger2.log("PowerSaveModeHelper.register: already registered")
                return
            }

            instance = PowerSaveModeHelper()
            val filter = IntentFilter()
            filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
            RWAppHelper.instance.registerReceiver(instance, filter)
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == PowerManager.ACTION_POWER_SAVE_MODE_CHANGED) {
            Logger2.log("onReceive: Power save mode changed")
            events.tryEmit(Unit)
        }
    }
}
