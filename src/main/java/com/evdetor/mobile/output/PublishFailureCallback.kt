package com.evdetor.mobile.output

import logging.Logger2
import com.google.android.gms.tasks.OnFailureListener
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class PublishFailureCallback(
        private val continuation: CancellableContinuation<Unit>)
    : OnFailureListener {
    override fun onFailure(ex: java.lang.Exception) {
        Logger2.d("innerPublish: Failed to submit session: ${ex.message}")
        // Resumes with the exception, so a failed insert is logged here and also reaches
        // publish's catch.
        continuation.resumeWithException(ex)
    }
}
