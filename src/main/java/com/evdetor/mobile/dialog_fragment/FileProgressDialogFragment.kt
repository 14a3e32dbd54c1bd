/*
 * Shows a progress dialog that cannot be cancelled while a group of file jobs tracked by
 * requestTracker runs. The fragment registers with the tracker under its own tag in onStart and
 * unregisters in onDestroy. If nothing is pending at start, the subclass hook onRequestsEmpty runs
 * at once. Subclasses feed progress in through updateProgress, and the "Finish Later" button
 * cancels the tracked jobs and sets isFinishRequested.
 */
package com.evdetor.mobile.dialog_fragment

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.core.async.AsyncJobExecutor
import com.evdetor.mobile.core.async.AsyncRequestHandler
import app.jobs2.IndexedJob
import nl.snp.mobile.R

abstract class FileProgressDialogFragment : NotifyingDialogFragment() {
    /**
     * A max of 200 gives the bar 200 steps for the fraction computed in updateProgress.
     */
    private val progressBar: ProgressBar by lazy {
        (contentView.findViewById<View>(R.id.v_progress) as ProgressBar).apply { max = 200 }
    }
    private val statusText: TextView by lazy {
        contentView.findViewById<View>(R.id.v_status) as TextView
    }
    protected abstract val requestTracker: AsyncRequestHandler
    /**
     * Inflated once on first use through the application's layout inflater. descriptionResId is
     * read at that moment, so a subclass must have it ready by then.
     */
    private val contentView: View by lazy {
        (RWApp.getApp().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.dialog_move_files, null, false)
            .apply { findViewById<TextView>(R.id.v_description).setText(descriptionResId) }
    }

    var isFinishRequested = false
        private set

    protected abstract val titleResId: Int

    protected abstract val descriptionResId: Int

    protected abstract fun onRequestsEmpty()

    override fun onStart() {
        super.onStart()
        // Registers first, then checks, so with no pending requests the subclass is told right
        // away instead of waiting for a callback.
        requestTracker.register(this.tag)
        dialog?.setCanceledOnTouchOutside(false)
        if (!requestTracker.hasRequests()) {
            onRequestsEmpty()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(activity)
                .setTitle(titleResId)
                .setView(contentView)
                .setNegativeButton("Finish Later") { _, _ -> onFinishLater() }
                .setCancelable(false)
                .setOnKeyListener { _, keyCode, event ->
                    keyCode == KeyEvent.KEYCODE_BACK &&
                            event.action == KeyEvent.ACTION_UP &&
                            !event.isCanceled
                }
                .create()
    }

    fun onFinishLater() {
        // The flag is already true when cancelling starts, and every job queued under the
        // tracker's tag is cancelled.
        isFinishRequested = true
        AsyncJobExecutor.getInstance().cancelJobs(this.requestTracker.tag, null)
    }

    protected fun updateProgress(e: IndexedJob) {
        // With no dialog there are no views to update, so progress that arrives before creation or
        // after teardown is dropped.
        if (dialog == null) {
            return
        }

        // A negative index marks a job that is still searching, and the bar shows as
        // indeterminate.
        if (e.index < 0) {
            progressBar.isIndeterminate = true
            statusText.text = "Finding Files"
        } else {
            statusText.text = getString(R.string.n_of_n, e.offset, e.index)
            progressBar.isIndeterminate = false
            // The fraction offset / index is scaled to 200. For example, offset 30 of index 120
            // gives 0.25 × 200 = 50.
            progressBar.progress = ((e.offset.toFloat() / e.index) * progressBar.max).toInt()
        }
    }

    override fun onDestroy() {
        // Unregisters before the base class tears down.
        requestTracker.unRegister(false, false)
        super.onDestroy()
    }
}
