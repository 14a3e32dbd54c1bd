/*
 * Deletes one photo by id once the user confirms, clearing the action's state first. The job is
 * passed to OfflineRetryableJobAction on the IO dispatcher. A failed HTTP status shows a generic
 * error snackbar, and the job itself decides the returned result.
 */
package app.actions.misc

import actionhost.ActionHost
import app.jobs.photos.PhotoFetchJob
import app.resources2.AppUtils
import com.evdetor.mobile.actions.Action
import com.evdetor.mobile.actions.OfflineRetryableJobAction
import kotlin.reflect.KSuspendFunction0
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.snp.mobile.R

class DeletePhotoAction(host: ActionHost, private val photoId: String) : Action(host) {
  private val performer: KSuspendFunction0<HandleResult> = ::performDelete
  override val handler: KSuspendFunction0<HandleResult> get() = performer

  private suspend fun performDelete(): HandleResult {
    showConfirmDialog(R.string.delete_photo, R.string.cannot_undo)
    clearState()
    val job = PhotoFetchJob(photoId)
    withContext(Dispatchers.IO) {
      OfflineRetryableJobAction.create(job, host)
    }

    if (!job.isHttpOk) {
      showSnackbar(AppUtils.getString(R.string.generic_error))
    }

    // This result is returned on both success and failure, after any snackbar.
    return HandleResult.fromRequest(this, job)
  }
}
