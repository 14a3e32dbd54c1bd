/*
 * Base for background uploads that report one result and optional progress through LiveData. start
 * checks an optional dependency uploader, claims a process-wide key so only one uploader per
 * uploadKey runs at a time, and launches the subclass's doUpload on the IO dispatcher. Subclasses
 * call prepareRequest before sending, setResult to finish, or scheduleRestart to have the
 * completion handler clear the job and call start again. A result stays set until retry clears it
 * after a failure, and cancel stops the job and marks it Cancelled.
 */
package com.evdetor.mobile.lib.jobs.uploaders

import android.os.Looper
import androidx.lifecycle.LiveData
import app.ui.NetworkMonitor
import com.evdetor.mobile.lib.jobs.net.CachedNetRequest
import com.evdetor.mobile.lib.util.MutableValueLiveData
import logging.Logger2
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

abstract class Uploader(private val scope: CoroutineScope,
                        private val dependency: Uploader? = null) {
    companion object {
        /**
         * Shared by all instances and keyed by uploadKey; true while a job for that key runs,
         * reset to false when the job completes.
         */
        private val uploadStatus = Collections.synchronizedMap<String, Boolean>(mutableMapOf())
    }

    sealed class Result {
        open class Success : Result()
        open class Failure(val type: Type, private val reason: String = "") : Result() {
            enum class Type {
                Recoverable, Unrecoverable, NeedsWifi, Cancelled, Dependency
            }
            override fun toString(): String {
                // For example Recoverable with reason "timeout" prints "Failure: Recoverable
                // Reason: timeout ".
                val subject = if (reason != "") " Reason: $reason " else ""
                return "Failure: ${type.name} $subject"
            }
        }
    }

    private var job: Job? = null
    /**
     * Set from doUpload and read in the completion handler to decide whether to relaunch.
     */
    private var restartPending = false
    var isStarted = false
        private set

    /**
     * Filled from request body listeners; null until the first progress report.
     */
    protected val progress = MutableValueLiveData<Double?>(null)
    private val result = MutableValueLiveData<Result?>(null)
    val resultData: LiveData<Result?>
        get() = result
    open val progressData: LiveData<Double?>
        get() = progress

    abstract val pluralName: String
    abstract val singularName: String
    protected abstract val uploadKey: String

    protected abstract fun doUpload()
    protected open fun onReset() {}
    protected fun setResult(value: Result?) {
        // doUpload runs on the IO dispatcher, where LiveData takes a value only by posting it.
        if (Looper.myLooper() == Looper.getMainLooper()) result.value = value else result.postValue(value)
    }

    protected fun scheduleRestart() {
        restartPending = true
    }

    private var wifiRequired = false
    private var ignoreWifi = false

    open fun requiresWifi(): Boolean {
        return wifiRequired
    }

    val shouldCheckWifi: Boolean
        get() = requiresWifi() && !ignoreWifi

    /**
     * Any non-null result, success or failure, counts as finished and stops start from launching.
     */
    val isFinished
        get() = result.value != null

    fun cancel() {
        cancelJob()
        // A result already set, success or failure, is kept rather than replaced by Cancelled.
        if (!isFinished) {
            setResult(Result.Failure(Result.Failure.Type.Cancelled))
        }
    }

    fun retry() {
        // Only failures are retried; clearing job, isStarted and the result lets a later start
        // launch again.
        if (result.value is Result.Failure) {
            onReset()
            cancelJob()
            job = null
            isStarted = false
            setResult(null)
        } else {
            Logger2.warn("retry: Refusing to retry un-failed uploader (result: ${result.value})")
        }
    }

    protected fun prepareRequest(request: CachedNetRequest): Boolean {
        // When Wi-Fi is needed, the request is bound to the active Wi-Fi network; without one the
        // upload fails with NeedsWifi.
        if (shouldCheckWifi) {
            val wifi = NetworkMonitor.getInstance().wifi.activeNetwork
            if (wifi == null) {
                setResult(Result.Failure(Result.Failure.Type.NeedsWifi))
                return false
            }
            request.network = wifi
        }
        return true
    }

    fun start() {
        if (job == null && !isFinished) {
            val dep = dependency
            // The dependency must already hold a Success result; one that is still running or was
            // never started also fails this uploader.
            if (dep != null && dep.resultData.value !is Result.Success) {
                setResult(Result.Failure(Result.Failure.Type.Dependency, "failed dep: ${dep::class.simpleName}"))
                return
            }
            isStarted = true
            // put returns the previous value, so a second uploader with the same key, e.g. two for
            // "photo-42", sees true and fails as Recoverable instead of uploading twice.
            if (uploadStatus.put(uploadKey, true) == true) {
                setResult(Result.Failure(Result.Failure.Type.Recoverable, "upload already in progress"))
                return
            }
            uploadStatus[uploadKey] = true
            val newJob = scope.launch(Dispatchers.IO) {
                try {
                    doUpload()
                } catch (exception: Exception) {
                    Logger2.error(exception, "Uploader failed")
                    setResult(Result.Failure(Result.Failure.Type.Unrecoverable, exception.localizedMessage ?: ""))
                }
            }
            job = newJob
            newJob.invokeOnCompletion { exception ->
                uploadStatus[uploadKey] = false
                // A cancelled job completes with an exception, so a pending restart is skipped
                // after cancel.
                if (exception == null && restartPending) {
                    restartPending = false
                    job = null
                    start()
                }
            }
        }
    }

    fun setIgnoreWifi(ignore: Boolean) {
        ignoreWifi = ignore
    }

    fun cancelJob() {
        // Only an active job is cancelled, and the reference is kept, so start stays blocked until
        // retry clears it.
        job?.let { if (it.isActive) { it.cancel() } }
    }

    override fun toString(): String {
        return javaClass.simpleName
    }
}
