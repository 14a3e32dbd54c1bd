package app.ui

import android.os.Handler
import android.os.Looper

/**
 * Runs its action once triggers have settled: every trigger restarts the delay, and the action runs on the main
 * thread when no trigger came for that long (a search box refreshes 400 ms after the last keystroke).
 */
class Debouncer {
    private val handler = Handler(Looper.getMainLooper())
    private var delayMs = 0L
    private var action: Runnable? = null
    private val fire = Runnable { action?.run() }

    fun withDelay(delayMs: Long) = apply { this.delayMs = delayMs }

    fun withAction(action: Runnable) = apply { this.action = action }

    fun trigger() {
        handler.removeCallbacks(fire)
        handler.postDelayed(fire, delayMs)
    }
}
