package app.cursor

import android.database.Cursor
import android.database.DataSetObserver
import logging.Logger2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch

/**
 * Wrap a cursor to ensure it will be `cursor.close()`ed when the scope is completed.
 *
 * This is essentially an analog of `cursor.use` which does not introduce a lambda.
 */
class ScopedCursor(val cursor: Cursor, scope: CoroutineScope, private val context: String) {
    /**
     * Never finishes by itself. It ends only when scope is cancelled or the observer cancels it.
     */
    private val scopeJob: Job = scope.launch { awaitCancellation() }

    private val observer =
        object : DataSetObserver() {
            override fun onInvalidated() {
                // Invalidation alone does not end the job; it ends only once the cursor is
                // actually closed.
                if (cursor.isClosed) {
                    scopeJob.cancel()
                }
            }
        }

    init {
        scopeJob.invokeOnCompletion {
            // A cursor already closed elsewhere is not logged or closed again.
            if (!cursor.isClosed) {
                Logger2.w("ScopedCursor hit end of life. Context: $context")
                cursor.close()
            }
        }
        cursor.registerDataSetObserver(observer)
    }
}
