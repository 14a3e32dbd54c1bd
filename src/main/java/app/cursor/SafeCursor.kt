package app.cursor

import android.database.Cursor
import base.AppDispatchers
import logging.Logger2
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A cursor wrapper that reports cursors which are not consumed in time.
 *
 * Wrap a cursor in a SafeCursor and then, after filtering or processing it, call `use()` to borrow
 * the cursor while processing, or `wrapInScope()` to hand it to a [ScopedCursor] bound to a
 * coroutine scope.
 *
 * If neither `use` nor `wrapInScope` is called within [timeoutMs], an error is logged and reported.
 */
class SafeCursor(private val cursor: Cursor, context: String? = null, private val timeoutMs: Long = 1000) {
    companion object {}

    /**
     * Captured at construction so the report shows where the cursor was wrapped; the first twelve
     * stack frames are dropped and the next four kept.
     */
    private val context: String =
        context
            ?: ("\n" + Thread.currentThread().stackTrace.drop(12).take(4).joinToString("\n"))

    /**
     * Starts as soon as the wrapper is built. It only reports after timeoutMs; it never closes the
     * cursor.
     */
    private val warnJob: Job =
        AppDispatchers.instance.getAppScope().launch {
            delay(timeoutMs)
            val message =
                "SafeCursor: failed to call `use` within $timeoutMs ms. Context: ${this@SafeCursor.context}"
            val err = RuntimeException(message)
            FirebaseCrashlytics.getInstance().recordException(err)
            Logger2.d(message)
        }

    /**
     * Read once, at construction.
     */
    val count: Int = cursor.count

    /** Cancels the timeout warning and ties the cursor's lifetime to [scope]. */
    fun wrapInScope(scope: CoroutineScope): ScopedCursor {
        warnJob.cancel()
        return ScopedCursor(cursor, scope, context)
    }

    fun <T : Any?> use(func: (Cursor) -> T): T {
        return cursor.use {
            // Cancelled before func runs, so a slow func cannot trigger the report. cursor.use
            // closes the cursor even if func throws.
            warnJob.cancel()
            func(it)
        }
    }
}
