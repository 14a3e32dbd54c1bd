/*
 * Loads an event with its routes and handles joining or leaving it, publishing each request's
 * outcome in resultFlow. A load starts once both host and eventArgs are non-null and repeats on
 * every later change to either, while retryRequest repeats it with the current values. Every
 * request passes through handleRequest, which publishes Empty, runs the request on the IO
 * dispatcher and then publishes a Failure or the mapped Success. Because event is derived from the
 * latest Success, it reads null during a request or after a failure, and join or leave then does
 * nothing.
 */
package com.evdetor.mobile.fragments.troutes

import actionhost.ActionHost
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.event.EventRsvpRequest
import app.ui.Outcome
import com.evdetor.mobile.actions.OfflineRetryableJobAction
import com.evdetor.mobile.lib.jobs.net.CachedNetRequest
import com.evdetor.mobile.lib.jobs.net.events.EventJoinRequest
import com.evdetor.mobile.lib.model.events.Event
import com.evdetor.mobile.lib.model.events.EventRemoteId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.launch

internal class EventRoutesViewModel : ViewModel() {
    class JoinResult(
            val event: Event,
            val userDetailsRequired: Boolean
    )

    class EventArgs(val id: EventRemoteId, val name: String?)

    val eventArgs = MutableStateFlow<EventArgs?>(null)
    val host = MutableStateFlow<ActionHost?>(null)

    private val resultState = MutableStateFlow<Outcome<JoinResult>?>(null)
    val resultFlow: StateFlow<Outcome<JoinResult>?> = resultState.asStateFlow()
    val event: Event?
        get() {
            /**
             * Null whenever the latest outcome is not Success, including while any request is in
             * flight.
             */
            return (resultFlow.value as? Outcome.Success)?.value?.event
        }

    init {
        // combine emits once both flows have a non-null value and again when either changes, and
        // each emission issues a new request; launchIn ties the collection to viewModelScope.
        host.filterNotNull().combine(eventArgs.filterNotNull()) { host, eventArgs ->
            requestEventRoutes(host, eventArgs.id, eventArgs.name)
        }.launchIn(viewModelScope)
    }

    fun retryRequest() {
        // Does nothing until both host and eventArgs have been set.
        val host = host.value ?: return
        val args = eventArgs.value ?: return
        requestEventRoutes(host, args.id, args.name)
    }

    fun join(host: ActionHost) = joinOrLeave(host, true)
    fun leave(host: ActionHost) = joinOrLeave(host, false)

    private fun requestEventRoutes(host: ActionHost, id: EventRemoteId, name: String?) {
        handleRequest(host, EventRsvpRequest(id, name)) { req ->
            val response = req.result ?: return@handleRequest null
            val event = response.event ?: return@handleRequest null
            return@handleRequest Outcome.Success(JoinResult(
                    event = event,
                    userDetailsRequired = !req.fromCache && response.userDetailsRequired == true
            ))
        }
    }

    private fun joinOrLeave(host: ActionHost, join: Boolean) {
        // Needs a loaded event with an id; otherwise the call is silently ignored.
        val currentEvent = event ?: return
        val eventId = currentEvent.id ?: return

        handleRequest(host, EventJoinRequest(eventId, join)) { req ->
            val req = req.result ?: return@handleRequest null
            val isParticipant = req.isParticipant ?: return@handleRequest null

            // Mutates the current Event in place and republishes it with userDetailsRequired
            // false, so leaving (isParticipant false) makes the fragment drop remove_me on the
            // next menu rebuild.
            currentEvent.isParticipant = isParticipant
            return@handleRequest Outcome.Success(JoinResult(currentEvent, false))
        }
    }

    private fun <T : CachedNetRequest> handleRequest(host: ActionHost,
                                                     request: T,
                                                     mapper: (T) -> Outcome<JoinResult>?) {
        // Set synchronously before launching, so observers show progress at once and event reads
        // null until the request finishes.
        resultState.value = Outcome.Empty
        viewModelScope.launch(Dispatchers.IO) {
            OfflineRetryableJobAction.create(request, host)
            // The request's error takes precedence, then the mapper's result, then a fixed Failure
            // message; with overlapping requests, whichever finishes last sets the value.
            resultState.value =
                    request.getError()?.let { Outcome.Failure(it) }
                            ?: mapper(request) ?: Outcome.Failure("Successful response did not have expected data")
        }
    }
}
