/*
 * Binds a caller's async jobs to a tag so the shared AsyncJobExecutor can track this handler,
 * pause or cancel its jobs, and report results back. register(tag) stores the tag and tracks the
 * handler, and doRequest stamps that tag onto each job before executing it. The unRegister
 * overloads reduce an Activity or Fragment to a finishing flag for the executor. The result hooks
 * are open no-ops for subclasses, and unauthorized results go to an optional listener.
 */
package com.evdetor.mobile.core.async

import android.app.Activity
import androidx.fragment.app.Fragment
import com.evdetor.mobile.core.async.jobs.RWAsyncJob
import sync.JobStarter

open class AsyncRequestHandler {
  @JvmField
  var tag: String? = null

  @JvmField
  var wasPaused: Boolean = false

  private var unauthorizedListener: UnauthorizedListener? = null

  interface UnauthorizedListener {
    fun onUnauthorized(job: RWAsyncJob?)
  }

  fun onRequestUnauthorized(job: RWAsyncJob?) {
    this.unauthorizedListener?.onUnauthorized(job)
  }

  fun setUnauthorizedListener(listener: UnauthorizedListener?): AsyncRequestHandler = apply {
    this.unauthorizedListener = listener
  }

  fun doRequest(job: RWAsyncJob) {
    // The property is copied to a local so the null check holds for the call.
    val tag = tag
    if (tag != null) {
      job.setTag(tag)
    }
    AsyncJobExecutor.getInstance().execute(job)
  }

  open fun register(tag: String?) {
    this.tag = tag
    register()
  }

  protected fun register() {
    AsyncJobExecutor.getInstance().track(this)
  }

  fun unRegister() {
    unRegister(false, false)
  }

  open fun onRequestOk(r: RWAsyncJob) {
  }

  /**
   * A job under this handler's tag failed because the app is offline.
   */
  open fun onJobDeniedOffline(roe: JobStarter) {
  }

  open fun onRequestError(r: RWAsyncJob) {
  }

  @JvmOverloads
  fun unRegister(a: Activity, cancelJobs: Boolean = false) {
    unRegister(a.isFinishing, cancelJobs)
  }

  @JvmOverloads
  fun unRegister(f: Fragment, cancelJobs: Boolean = false) {
    // A fragment counts as finishing if it is being removed or its host activity is finishing.
    var finishing = f.isRemoving
    if (f.activity != null) {
      finishing = finishing or f.activity!!.isFinishing
    }
    unRegister(finishing, cancelJobs)
  }

  fun unRegister(finishing: Boolean, cancelJobs: Boolean) {
    AsyncJobExecutor.getInstance().setJobPaused(this, tag, finishing, cancelJobs)
    // A pause that does not finish the screen is recorded so later code can tell the handler was
    // paused.
    if (!finishing) {
      wasPaused = true
    }
  }

  fun hasRequests(): Boolean {
    val tag = this.tag
    if (tag != null) {
      // Without a tag this reports no pending jobs.
      if (AsyncJobExecutor.getInstance().hasPendingJob(tag)) return true
    }
    return false
  }
}
