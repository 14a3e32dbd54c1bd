/*
 * Maps each subtask's own 0–1 progress onto one overall range, weighted by subtask weight.
 * Subtasks are collected until the first report. The list is then frozen into spans, and later
 * registrations are ignored.
 */
package com.evdetor.mobile.service.offline_task

import logging.Logger2

class ProgressTracker(private val listener: (String, Float) -> Unit) {
    private var subtasks = mutableListOf<OfflineSubtask<*, *>>()
    private var weights: Map<OfflineSubtask<*, *>, ProgressSpan>? = null

    fun addSubtask(subtask: OfflineSubtask<*, *>) {
        if (weights != null) {
            Logger2.warn("newSubtask: subtask chain already started - ignoring")
        } else {
            subtasks.add(subtask)
        }
    }

    fun reportProgress(
        status: String,
        progress: Float,
        subtask: OfflineSubtask<*, *>
    ) {
        // Assign weights the first time that we get a progress report.
        if (weights == null) {
            val totalWeight = subtasks.fold(0f) { sum, task -> sum + task.weight }
            var currentOffset = 0f
            val localWeights = subtasks.toList().map { current ->
                val span = ProgressSpan(currentOffset / totalWeight, current.weight / totalWeight)
                currentOffset += current.weight
                current to span
            }.toMap()
            this.weights = localWeights
            subtasks.clear()
        }

        val span = weights?.get(subtask)
        val outProgress = if (span != null) {
            (progress * span.scale) + span.offset
        } else {
            Logger2.warn("progress: Unexpected task $subtask")
            // Subtasks that were never registered pass their raw progress straight through.
            progress
        }

        listener(status, outProgress)
    }

    private class ProgressSpan(
        val offset: Float,
        val scale: Float,
    )
}
