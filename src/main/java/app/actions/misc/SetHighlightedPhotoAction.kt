/*
 * Highlights one photo by id through an offline-retryable job, shows a generic error snackbar when
 * the request is not HTTP OK, and returns a result built from the request.
 */
package app.actions.misc

import actionhost.ActionHost
import app.resources2.AppUtils
import com.evdetor.mobile.actions.Action
import com.evdetor.mobile.actions.OfflineRetryableJobAction
import com.evdetor.mobile.lib.jobs.net.photos.HighlightPhotoRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.snp.mobile.R

class SetHighlightedPhotoAction(
    host: ActionHost,
    private val photoId: String
) : Action(host) {
    override val handler = ::perform

    private suspend fun perform(): HandleResult {
        clearState()

        val request = HighlightPhotoRequest(photoId)

        withContext(Dispatchers.IO) {
            OfflineRetryableJobAction.create(request, host)
        }

        // Checked once the IO block returns, so the snackbar is shown back on the caller's
        // context.
        if (!request.isHttpOk) {
            showSnackbar(AppUtils.getString(R.string.generic_error))
        }

        return HandleResult.fromRequest(this, request)
    }
}
