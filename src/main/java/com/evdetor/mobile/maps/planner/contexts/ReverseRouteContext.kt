/*
 * Reverses the planner's route, or appends a return leg for an out-and-back, as a context whose
 * addition waits until that work is done. With no segments it allows the add at once. Otherwise it
 * runs ReverseRouteAction on the IO dispatcher, then applies the result on Main and retries the
 * add.
 */
package com.evdetor.mobile.maps.planner.contexts

import com.evdetor.mobile.actions.Action
import app.planner.ReverseRouteAction
import com.evdetor.mobile.maps.planner.mutations.AddSegmentsMutation
import com.evdetor.mobile.maps.planner.mutations.ReplaceSegmentsMutation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import nl.snp.mobile.R

class ReverseRouteContext(
    host: PlannerHost,
    val reverse: Boolean,
): DeferredAddContext(host)
{
    override fun shouldPostAdd(): Boolean {
        // An empty route needs no reversing.
        if (host.editor.segments.size == 0) return true

        host.closeEditPanel()

        host.showToastRes(if (reverse) R.string.planner_toast_reversing else R.string.planner_toast_out_and_back)

        host.scope.launch(Dispatchers.IO) {
            val action = ReverseRouteAction(
                host.actionHost,
                host.editor.segments,
            )

            val result = action.handle()
            launch(Dispatchers.Main) {
                when (result) {
                    is ReverseRouteAction.SegmentsResult -> {
                        val with = result.segments
                        // With reverse true the returned segments replace the route starting at
                        // index 0; otherwise they are appended after the existing ones.
                        val mutation = when (reverse) {
                            true -> ReplaceSegmentsMutation(
                                0,
                                with,
                            )
                            false -> AddSegmentsMutation(
                                with,
                            )
                        }
                        host.editor.addMutation(mutation)
                    }
                    is Action.HandleResult.StartJobs -> {
                        // Takes the first non-null error from the requests, falling back to a
                        // fixed message when requests is null or carries no error.
                        val errorMsg = result.requests?.mapNotNull { it.error }
                            ?.firstOrNull() ?: "Unable to reverse route"
                        host.showError(errorMsg)
                    }
                    else -> {
                    }
                }
                // Runs for every result, failures included, so the deferred add is always
                // attempted.
                attemptAdd()
            }
        }

        return false
    }
}
