/*
 * Shows file progress while a MissingMapsJob downloads missing maps, keeping the screen on for the
 * duration. When the tracker reports no pending requests, onRequestsEmpty sets the keep-screen-on
 * flag and starts the job. MyDataSync forwards each IndexedJob result to updateProgress, and on
 * the job's success or error it clears the flag and dismisses.
 */
package com.evdetor.mobile.dialog_fragment

import android.annotation.TargetApi
import android.os.Build
import android.view.WindowManager
import androidx.annotation.StringRes
import com.evdetor.mobile.core.async.AsyncRequestHandler
import app.jobs2.IndexedJob
import app.jobs.MissingMapsJob
import nl.snp.mobile.R

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class GetMissingMapsDialogFragment : FileProgressDialogFragment() {

    private val dataSync: AsyncRequestHandler = MyDataSync()

    @StringRes
    private val titleRes = R.string.downloading_missing_maps

    @StringRes
    private val messageRes = R.string.downloading_missing_maps_explanation

    override val requestTracker: AsyncRequestHandler get() = dataSync

    override val descriptionResId: Int get() = messageRes

    override val titleResId: Int get() = titleRes

    override fun onRequestsEmpty() {
        // The flag is set before the job starts so the screen does not sleep mid-download.
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        requestTracker.doRequest(MissingMapsJob())
    }

    private val tag: String = this::class.java.name

    private fun clearWindowFlagsAndDismiss() {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        dismiss()
    }

    /**
     * Success and error of MissingMapsJob lead to the same cleanup, so the window flag is removed
     * on either outcome.
     */
    private inner class MyDataSync : AsyncRequestHandler() {

        fun onRequestOk(e: IndexedJob) {
            updateProgress(e)
        }

        fun onRequestOk(j: MissingMapsJob) {
            clearWindowFlagsAndDismiss()
        }

        fun onRequestError(j: MissingMapsJob) {
            clearWindowFlagsAndDismiss()
        }
    }
}
