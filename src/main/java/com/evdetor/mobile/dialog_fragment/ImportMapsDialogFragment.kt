/*
 * Shows file progress while a MapTileImportJob imports map tiles. onRequestsEmpty starts the job
 * once the tracker has no pending requests. MyDataSync passes each IndexedJob result to
 * updateProgress and dismisses the dialog when the import job succeeds or fails. No window flags
 * are set here, so the screen is not kept on during an import.
 */
package com.evdetor.mobile.dialog_fragment

import android.annotation.TargetApi
import android.os.Build
import androidx.annotation.StringRes
import com.evdetor.mobile.core.async.AsyncRequestHandler
import app.jobs2.IndexedJob
import app.jobs.MapTileImportJob
import nl.snp.mobile.R

/**
 * A modal showing progress while maps are being imported.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class ImportMapsDialogFragment : FileProgressDialogFragment() {

    private val dataSync: AsyncRequestHandler = MyDataSync()

    @StringRes
    private val titleRes = R.string.importing_maps

    @StringRes
    private val messageRes = R.string.importing_maps_explanation

    override val requestTracker: AsyncRequestHandler get() = dataSync

    override val descriptionResId: Int get() = messageRes

    override val titleResId: Int get() = titleRes

    override fun onRequestsEmpty() {
        requestTracker.doRequest(MapTileImportJob())
    }

    private val tag: String = this::class.java.name

    /**
     * Success and error both call dismiss, so the dialog closes on either outcome of the import
     * job.
     */
    private inner class MyDataSync : AsyncRequestHandler() {

        fun onRequestOk(e: IndexedJob) {
            updateProgress(e)
        }

        fun onRequestOk(j: MapTileImportJob) {
            dismiss()
        }

        fun onRequestError(j: MapTileImportJob) {
            dismiss()
        }
    }
}
