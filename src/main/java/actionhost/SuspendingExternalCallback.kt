/*
 * Turns callback-style events into suspending calls. start stores a continuation under an id,
 * launches block to trigger the external action, and suspends. onEvent then resumes the caller
 * whose id matches getEventId of the incoming event. forget drops a waiting id without resuming
 * it. The pending map has no locking.
 */
package actionhost

import logging.Logger2
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

abstract class SuspendingExternalCallback<EventType: Any, IdType> {
    private var pending: MutableMap<IdType, Continuation<EventType>> = mutableMapOf()

    fun onEvent(event: EventType) {
        val id = getEventId(event)
        // Removing before resuming means each continuation resumes at most once. A second event
        // with the same id is only logged.
        val continuation = pending.remove(id)

        if (continuation != null) {
            continuation.resume(event)
        } else {
            Logger2.log("onEvent(${hashCode().toString(16)}): no continuation for id $id (event $event)")
        }
    }

    protected suspend fun start(id: IdType, context: CoroutineContext = Dispatchers.Main, block: suspend () -> Unit): EventType {
        // A new continuation overwrites the old one for the same id, so the earlier caller is
        // never resumed by onEvent.
        if (pending[id] != null) {
            Logger2.warn("start (${this.javaClass.simpleName}): Already awaiting id $id, it will be smashed")
        }

        // The caller's context, including its Job, is combined with the given context. block
        // therefore runs on Main by default, as a child of the caller's job.
        val scope = CoroutineScope(coroutineContext + context)

        return suspendCancellableCoroutine { continuation ->
            pending[id] = continuation
            // The continuation is stored before block starts, so an event raised during block
            // finds it.
            scope.launch {
                block()
            }
        }
    }

    fun forget(id: IdType) {
        pending.remove(id)
    }

    abstract fun getEventId(event: EventType): IdType
}
