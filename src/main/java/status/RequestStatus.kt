package status

import app.ui.Outcome

/**
 * Where a request stands: Empty is the pending state that performRequest sets before the request
 * runs.
 */
enum class RequestStatus { Loading, Success, Failure }

val Outcome<*>.status: RequestStatus
    get() = when (this) {
        Outcome.Empty -> RequestStatus.Loading
        is Outcome.Success -> RequestStatus.Success
        is Outcome.Failure -> RequestStatus.Failure
    }
