/*
 * Two flags gate the camera start: start() sets startRequested, and the surface callbacks set
 * surfaceAvailable. startIfReady() starts the source only when both flags are true, then clears
 * the request, so one start() leads to at most one camera start. A failure reached from start()
 * propagates to its caller. The same failure reached from surfaceCreated() is only logged.
 */
package com.evdetor.mobile.views

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import com.google.android.gms.vision.CameraSource
import logging.Logger2
import java.io.IOException

/**
 * Shows a camera source's preview on a surface filling this view. The camera starts once both a
 * start was asked for and the surface exists; a start that fails at once throws, so the caller can
 * put its form back.
 */
class CameraSourcePreview(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {
    private val surfaceView = SurfaceView(context)
    /**
     * Once the start has fired, a recreated surface does not restart the camera unless start() is
     * called again.
     */
    private var startRequested = false
    private var surfaceAvailable = false
    private var cameraSource: CameraSource? = null

    init {
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                surfaceAvailable = true
                try {
                    startIfReady()
                } catch (e: RuntimeException) {
                    Logger2.error(e, "Could not start camera source")
                }
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                // The camera source is not stopped here.
                surfaceAvailable = false
            }
        })
        addView(surfaceView)
    }

    fun start(cameraSource: CameraSource?) {
        if (cameraSource == null) {
            // A null source stops the old one before the reference is dropped; it is not released.
            stop()
        }
        this.cameraSource = cameraSource
        if (cameraSource != null) {
            startRequested = true
            startIfReady()
        }
    }

    fun stop() {
        cameraSource?.stop()
    }

    fun release() {
        cameraSource?.release()
        cameraSource = null
    }

    private fun startIfReady() {
        if (startRequested && surfaceAvailable) {
            // Cleared before starting, so a start that fails is not retried when the surface is
            // next created.
            startRequested = false
            try {
                cameraSource?.start(surfaceView.holder)
            } catch (e: IOException) {
                // Wrapped as a RuntimeException so surfaceCreated's catch handles it.
                throw RuntimeException(e)
            }
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The surface fills the whole view, in this view's own coordinates.
        surfaceView.layout(0, 0, right - left, bottom - top)
    }
}
