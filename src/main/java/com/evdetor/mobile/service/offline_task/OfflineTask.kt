/*
 * Prepares one troute for offline use. run launches a coroutine that picks a chain of subtasks
 * from the troute's tile flags and awaits it, and subtask progress callbacks flow through
 * updateStatus into a StateFlow of TaskStatusInfo. The reported state is derived from the paused
 * flag and the job's lifecycle. Pausing saves the flag and cancels, while resuming a finished task
 * clears job and failure so run can launch again. In debug builds a counting idling resource rises
 * at launch and falls at completion, letting tests wait for tasks.
 */
package com.evdetor.mobile.service.offline_task

import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.idling.CountingIdlingResource
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId
import app.database.TrouteDao
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import logging.Logger2
import nl.snp.mobile.R

class OfflineTask(
    val troute: Troute,
    private val lId: TrouteLocalId
) {
    companion object {
        /**
         * Stays null outside debug builds, so the increment and decrement calls become no-ops.
         */
        private var idlingResource: CountingIdlingResource? = null
        init {
            if (RWApp.getApp().isDebugBuild()) {
                idlingResource = CountingIdlingResource("OfflineTasks")
                IdlingRegistry.getInstance().register(idlingResource)
            }
        }
    }

    /**
     * Carries a string resource id for the user-facing message; each subclass fixes its own
     * resource.
     */
    open class Failure(val messageRes: Int) : Exception()
    class TrackFailure : Failure(R.string.other_failed)
    class TilesFailure : Failure(R.string.some_failed)
    class NoInternetFailure : Failure(R.string.offline_failed)

    enum class State { Queued, Paused, Running, Done }
    data class TaskStatusInfo(
        val localId: TrouteLocalId,
        val state: State,
        val failure: Failure? = null,
        val message: String? = "",
        val progress: Int = 0
    )


    var failure: Failure? = null
        private set
    private lateinit var subtaskInfo: OfflineSubtask.SubtaskInfo
    private var job: Job? = null

    private val RunCoroutine = MutableStateFlow(
            TaskStatusInfo(
                    lId,
                    if (isPaused) State.Paused else State.Queued
            )
    )
    val state: StateFlow<TaskStatusInfo> = RunCoroutine.asStateFlow()

    val isPaused: Boolean get() = troute.isDownloadPaused
    val isCancelled: Boolean get() = job?.isCancelled == true
    val hasJob: Boolean get() = job != null

    /**
     * Generating runs download, generate and load; cleaning only reads cached tiles; otherwise
     * cached tiles are loaded and used ones cleared. Every path then updates used tiles and
     * downloads new ones.
     */
    private suspend fun handleTask() {
        val doGenerate = troute.needsTilesMarked
        val doClean = troute.needsTilesCleaned

        Logger2.debug("handleTask: generate: $doGenerate, clean: $doClean")

        val subtask = if (doGenerate) {
            DownloadTrouteSubtask(subtaskInfo).chainTo(GenerateTiles(subtaskInfo)).chainTo(LoadCachedTilesSubtask(subtaskInfo))
        } else {
            if (doClean) {
                ReadCachedTiles(subtaskInfo)
            } else {
                LoadCachedTilesSubtask(subtaskInfo).chainTo(ClearUsedTilesSubtask(subtaskInfo))
            }
        }

        subtask
            .chainTo(UpdateUsedTiles(subtaskInfo))
            .chainTo(DownloadNewTiles(subtaskInfo))
            .await()
    }

    private fun updateStatus(status: String, fraction: Float) {
        val oldTaskStatusInfo = RunCoroutine.value

        // Paused is checked first, so a job that completed while paused still reports Paused.
        val state = when {
            isPaused -> State.Paused
            isFinished() -> State.Done
            job?.isActive == true -> State.Running
            else -> State.Queued
        }
        val failure = failure
        // Fractions below zero pass through unscaled; others become a percentage
        val progress = (if (fraction < 0f) fraction else fraction*100).roundToInt()
        val newTaskStatusInfo = oldTaskStatusInfo.copy(
            state = state,
            failure = failure,
            message = status,
            progress = progress,
        )
        // Only an actual change in the copied info is emitted.
        if (oldTaskStatusInfo != newTaskStatusInfo)
            RunCoroutine.value = newTaskStatusInfo
    }

    fun cancel() {
        Logger2.debug("cancel")
        job?.cancel()
        // job is not cleared here, so run keeps returning this cancelled job until reset.
        updateStatus("", -1f)
    }

    fun reset() {
        job = null
        failure = null
        updateStatus("", -1f)
    }


    suspend fun run(scope: CoroutineScope): Job {
        // Any existing job is returned, even a completed one; only reset allows a new launch.
        job?.let {
            Logger2.warn("run: already running, bailing")
            return it
        }

        Logger2.debug("run: $troute (${troute.lId})")

        idlingResource?.increment()

        return scope.launch(CoroutineName("OfflineJob-$troute-${troute.lId}")) {
            try {
                // Assigned inside the coroutine before handleTask reads it; updates are dropped
                // once the job is cancelled.
                subtaskInfo = OfflineSubtask.SubtaskInfo(troute, this) { status, progress ->
                    if (!isCancelled)
                        updateStatus(status, progress)
                }
                handleTask()
            } catch (failure: Failure) {
                Logger2.debug("run: failure: $failure")
                if (failure !is CancellationException)
                    this@OfflineTask.failure = failure
            }
        }.also {
            // Stored after launch returns, so the completion handler is attached to the same job.
            job = it
            // Runs on success, failure or cancellation, refreshing the final state and balancing
            // the idling count.
            it.invokeOnCompletion {
                updateStatus("", -1f)
                idlingResource?.decrement()
            }
        }
    }

    fun setPaused(paused: Boolean) {
        Logger2.debug("setPaused: $isPaused -> $paused")

        if (paused != isPaused) {
            troute.isDownloadPaused = paused
            // The flag is saved before cancelling or resetting, so isPaused already reflects the
            // new value there.
            TrouteDao.upsert(troute)

            if (paused) {
                cancel()
            } else if (isFinished()) {
                reset()
            } else {
                updateStatus("", -1f)
            }
        }
    }

    /**
     * Also true after cancellation or a failure, not only after success.
     */
    fun isFinished() = job?.isCompleted == true

    override fun toString(): String = this::class.java.simpleName + "-" + troute + "-lID:" + troute.lId
}
