/*
 * A floating action button shows the live logger's current state as its tint, and it hides when
 * showing is not allowed or there is no state. It must be added as an observer to a Lifecycle. On
 * resume it registers its request handler and refreshes from the logger instance, and on pause it
 * unregisters.
 */
package com.evdetor.mobile.views

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.evdetor.mobile.core.async.AsyncRequestHandler
import com.evdetor.mobile.service.LiveLogger
import app.resources2.AppUtils
import app.jobs2.LiveLogJob

class LiveLogButton(context: Context, attrs: AttributeSet?, style: Int) :
    FloatingActionButton(context, attrs, style), LifecycleObserver {
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    var canShow = false
        set(v) {
            field = v
            // The button is re-evaluated at once, so it shows or hides without waiting for the
            // next update.
            updateTint(LiveLogger.getInstance()?.state)
        }

    private fun updateTint(state: LiveLogger.State?) {
        if (canShow && state != null) {
            backgroundTintList = ColorStateList.valueOf(AppUtils.getColor(state.colorRes))
            show()
        }
        else {
            hide()
        }
    }

    private val livelogSync = object : AsyncRequestHandler() {
        fun onRequestOk(r: LiveLogJob) {
            // A job without an entry gives a null state, and that hides the button.
            updateTint(r.entry?.state)
        }
    }

    @Suppress("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        livelogSync.register("com.evdetor.LiveLogger")
        updateTint(LiveLogger.getInstance()?.state)
    }

    @Suppress("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        livelogSync.unRegister()
    }
}
