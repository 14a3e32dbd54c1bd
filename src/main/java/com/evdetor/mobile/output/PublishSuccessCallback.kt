/*
 * Resumes the coroutine suspended in innerPublish once Google Fit accepts the session insert,
 * which lets the publish loop go on to the next queued trip.
 */
package com.evdetor.mobile.output

import logging.Logger2
import com.google.android.gms.tasks.OnSuccessListener
import com.evdetor.mobile.lib.jobs.net.troutes.TripSaveRequest
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class PublishSuccessCallback(
        private val request: TripSaveRequest,
        private val continuation: CancellableContinuation<Unit>)
    : OnSuccessListener<Void> {
    override fun onSuccess(void: Void?) {
        Logger2.d("innerPublish: Successfully published session for ${request.trip}")
        continuation.resume(Unit)
    }
}
