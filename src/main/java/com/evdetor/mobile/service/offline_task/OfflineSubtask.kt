/*
 * Base for chained steps of an offline task. Each subtask takes its parent's result, or a default
 * when it heads the chain, transforms it in perform and passes the result on. Awaiting the last
 * subtask of a chain built with chainTo runs the whole chain, parents first. Progress goes to an
 * optional ProgressTracker that each subtask joins on await, and any error other than cancellation
 * leaves await as an OfflineTask.Failure.
 */
package com.evdetor.mobile.service.offline_task

import com.evdetor.mobile.lib.model.troutes.Troute
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import logging.Logger2
import nl.snp.mobile.R
import app.resources2.AppUtils

abstract class OfflineSubtask<T, U>(private val info: SubtaskInfo) {
    protected val troute get() = info.troute
    protected val scope get() = info.scope
    abstract val weight: Float

    private var parent: OfflineSubtask<*, T>? = null
    protected open val label: String = AppUtils.getString(R.string.calculating_maps)

    suspend fun await(): U {
        // Register yourself for progress updates.
        // Bigger subtasks get counted as higher weight.
        info.tracker?.addSubtask(this)

        // Parents register with the tracker after this subtask. Without a parent, a subclass must
        // override defaultResult or await fails.
        val source = parent?.await() ?: defaultResult() ?: throw IllegalStateException("No source")
        try {
            // Runs perform in the info scope's context, so cancelling that scope stops it.
            return withContext(info.scope.coroutineContext) {
                ensureActive()
                perform(source)
            }
        } catch (e: Exception) {
            if (e is CancellationException) {
                Logger2.debug("work: cancelled")
                throw e
            } else {
                Logger2.error(e, "work: failed")
                // Failures pass through unchanged, and all other exceptions become
                // createFailure().
                throw (e as? OfflineTask.Failure ?: createFailure())
            }
        }
    }

    protected abstract suspend fun perform(input: T): U

    protected open fun createFailure(): OfflineTask.Failure = OfflineTask.TilesFailure()
    protected open fun defaultResult(): T {
        throw IllegalStateException("No default")
    }

    protected fun notifyProgress(progress: Float, text: String = label) {
        info.tracker?.reportProgress(text, progress, this)
    }

    protected fun checkCancelled() = info.scope.coroutineContext.ensureActive()

    fun <V> chainTo(
        next: OfflineSubtask<U, V>,
    ): OfflineSubtask<U, V> {
        next.parent = this
        return next
    }

    override fun toString(): String {
        return "${this::class.java.simpleName} ($troute lID: ${troute.lId})"
    }

    class SubtaskInfo(val troute: Troute, val scope: CoroutineScope, listener: ((String, Float) -> Unit)?) {
        val tracker = listener?.let { ProgressTracker(it) }
    }
}
