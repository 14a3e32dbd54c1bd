/*
 * Adapts a subclass-supplied Uploader to the ServiceUploader loop: each step creates an Uploader,
 * starts it and reacts to the result it publishes through resultData. A success, or a failure that
 * is not recoverable, continues with the next item, while a recoverable failure stops the chain
 * through haltWithFailure.
 */
package com.evdetor.mobile.service.upload

import androidx.lifecycle.Observer
import com.evdetor.mobile.core.async.AsyncRequestHandler
import com.evdetor.mobile.lib.jobs.uploaders.Uploader
import logging.Logger2

abstract class ServiceUploaderEx(service: UploadService) : ServiceUploader(service) {
    private var uploader: Uploader? = null
    private val syncQueue = AsyncRequestHandler()
    private val resultObserver = Observer<Uploader.Result?> { onResult(it) }

    abstract fun createUploader(): Uploader?

    open fun onSuccess(result: Uploader.Result.Success) {
    }

    open fun onFailure(result: Uploader.Result.Failure) {
    }

    private fun onResult(result: Uploader.Result?) {
        Logger2.info("onResult: $result")
        if (result is Uploader.Result.Success) {
            onSuccess(result)
            incrementCompleted()
            scheduleNext()
        } else if (result is Uploader.Result.Failure) {
            onFailure(result)
            if (result.type == Uploader.Result.Failure.Type.Recoverable) {
                haltWithFailure()
            } else {
                scheduleNext()
            }
        }
    }

    override val nextAction: (() -> Unit)? get() {
        // createUploader runs on every read of this getter, even when processNext then decides not
        // to invoke the action, and a null result ends the stream.
        return createUploader()?.let { newUploader ->
            {
                // The previous uploader is cancelled and detached first, so a late result from it
                // cannot reach onResult.
                uploader?.let {
                    it.cancelJob()
                    it.resultData.removeObserver(resultObserver)
                }
                uploader = newUploader
                newUploader.resultData.observe(getService(), resultObserver)
                newUploader.start()
            }
        }
    }

    override val requestQueue: AsyncRequestHandler get() {
        return syncQueue
    }
}
