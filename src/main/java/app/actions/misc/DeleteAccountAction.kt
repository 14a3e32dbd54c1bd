/*
 * Deletes the user's account after a confirmation dialog, sending the stored feedback text with
 * the request. The request is built and handed to OfflineRetryableJobAction on the IO dispatcher,
 * and then its HTTP status decides the result.
 */
package app.actions.misc

import actionhost.ActionHost
import app.resources2.AppUtils
import com.evdetor.mobile.actions.Action
import com.evdetor.mobile.actions.OfflineRetryableJobAction
import com.evdetor.mobile.lib.jobs.net.account.DeleteAccountRequest
import kotlin.reflect.KSuspendFunction0
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.snp.mobile.R

class DeleteAccountAction(host: ActionHost, private val feedback: String) : Action(host) {
  private val performer: KSuspendFunction0<HandleResult> = ::performDelete
  override val handler: KSuspendFunction0<HandleResult> get() {
    return performer
  }

  private suspend fun performDelete(): HandleResult {
    showConfirmDialog(
        R.string.confirm_delete_account_title,
        R.string.confirm_delete_account_body,
        R.string.confirm,
        R.string.cancel
    )

    // Job creation and the create call run off the main thread; the block returns the request so
    // that its status can be read afterwards.
    val job = withContext(Dispatchers.IO) {
      val job = DeleteAccountRequest(feedback)
      OfflineRetryableJobAction.create(job, host)
      job
    }

    return if (job.isHttpOk) {
      HandleResult.ActiveJobs(this)
    } else {
      showSnackbar(AppUtils.getString(R.string.generic_error))
      HandleResult.StartJobs(this, job)
    }
  }
}
