package app.ui

import android.os.Handler
import android.os.Looper

/**
 * Runs its action once after a quiet spell: every trigger restarts the wait, so a burst of
 * triggers runs the action once, the delay after the last one. The action runs on the main thread.
 */
class Debouncer {
    private val handler = Handler(Looper.getMainLooper())
    private var delay = 0L
    private var action: Runnable? = null
    private val fire = Runnable { action?.run() }

    fun withDelay(delay: Long): Debouncer = apply { this.delay = delay }

    fun withAction(action: Runnable): Debouncer = apply { this.action = action }

    fun trigger() {
        handler.removeCallbacks(fire)
        handler.postDelayed(fire, delay)
    }
}
