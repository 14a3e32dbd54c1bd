/*
 * Shows a full-screen dialog where the user writes a report about another user, filed as spam or
 * harassment. The factory stores the report type and user in the arguments, and lazy properties
 * read them back. View setup wires the toolbar's report and close actions and a text watcher.
 * Sending runs a ReportUserJob on the IO dispatcher, then switches to the main thread to either
 * keep the job and close with a positive result or show an error toast. While a send is in flight,
 * sendJob blocks both toolbar actions.
 */
package com.evdetor.mobile.dialog_fragment

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.lifecycle.lifecycleScope
import app.jobs.net.ReportUserJob
import app.track.ExtraKeys
import app.ui.binding.ReportBinding
import com.evdetor.mobile.lib.model.users.RWUser
import logging.Logger2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import nl.snp.mobile.R

class ReportUserDialogFragment : NotifyingDialogFragment() {
    /**
     * Any value other than "Spam", including missing arguments, gives Harassment; for example a
     * null string becomes Harassment.
     */
    private val typeDelegate: Type by lazy {
        arguments?.getString(ExtraKeys.REPORT_TYPE).let {
            if (it != Type.Spam.name) Type.Harassment else Type.Spam
        }
    }

    /**
     * Null when there are no arguments or the key is absent, in which case sendReport logs and
     * returns without sending.
     */
    private val userDelegate: RWUser? by lazy { arguments?.getParcelable(ExtraKeys.REPORTED_USER) }

    private var sentReport: ReportUserJob? = null
    /**
     * Stays null until a send succeeds, so callers get the job only after a positive close.
     */
    fun getSentReport(): ReportUserJob? = sentReport

    override fun onStart() {
        super.onStart()
        // Stretches the window to fill the screen, together with the fullscreen style set in
        // onCreate.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        with(ReportBinding.bind(view)) {
            toolbar.setTitle(reportType.titleRes)
            toolbar.inflateMenu(R.menu.dialog_report_user)
            // Closing is ignored while a send is active, so the dialog cannot be dismissed before
            // the result arrives.
            toolbar.setNavigationOnClickListener { if (!isSending) closeWithResult(DialogInterface.BUTTON_NEGATIVE) }
            toolbar.setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.report -> {
                        if (!isSending) sendReport(this)
                        true
                    }
                    else -> false
                }
            }

            vReportText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    // Runs after every edit so the report item always matches whether the text is
                    // empty.
                    updateSendEnabled(this@with)
                }
            })

            // Sets the initial state, which disables the item while the text is still empty.
            updateSendEnabled(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.fullscreen_dialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_report_user, container, false)
    }

    private fun closeWithResult(type: Int) {
        onClick(null, type)
        dismiss()
    }

    private val reportedUser: RWUser? get() =  userDelegate

    private val reportType: Type get() = typeDelegate

    enum class Type(@StringRes val titleRes: Int) {
        Spam(R.string.reportSpam),
        Harassment(R.string.reportHarassment)
    }

    private var sendJob: Job? = null

    /**
     * A null or finished job gives false, so a new send is possible after a failure.
     */
    private val isSending: Boolean get() = sendJob?.isActive == true

    private fun updateSendEnabled(binding: ReportBinding) {
        binding.toolbar.menu.findItem(R.id.report).isEnabled = binding.vReportText.text.isNotEmpty()
    }

    private fun sendReport(binding: ReportBinding) {
        val text = binding.vReportText.text.toString()
        // The disabled menu item should already prevent this, but the check keeps blank reports
        // from going out.
        if (text.isEmpty()) {
            Logger2.log("sendReport: empty text, bailing (shouldn't get here)")
            return
        }

        // The local copy gives the coroutine a non-null value that cannot change while it runs.
        val reportedUser = reportedUser
        if (reportedUser == null) {
            Logger2.log("sendReport: null reportedUser, bailing (shouldn't get here)")
            return
        }

        if (isSending) {
            Logger2.log("sendReport: already sending")
            return
        }

        // The report request runs in the background; the result is handled on the main thread.
        sendJob = lifecycleScope.launch(Dispatchers.IO) {
            // reportType.name passes the enum constant's name, either "Spam" or "Harassment".
            val job = ReportUserJob(reportType.name, reportedUser, text)

            job.doWork()
            // Toasts and dismissing must run on the main thread, while doWork runs on the IO
            // dispatcher.
            launch(Dispatchers.Main) {
                if (job.hasNoError()) {
                    sentReport = job
                    closeWithResult(DialogInterface.BUTTON_POSITIVE)
                } else {
                    // On failure the dialog stays open and sentReport stays null, so the user can
                    // tap report again.
                    Toast.makeText(requireContext(), R.string.generic_error, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    companion object Factory {
        fun newInstance(type: Type, reportedUser: RWUser, listener: String): ReportUserDialogFragment =
            ReportUserDialogFragment().apply {
                // The type and user keys match the ones the lazy delegates read back.
                arguments = Bundle(3).apply {
                    putString(ExtraKeys.REPORT_TYPE, type.name)
                    putParcelable(ExtraKeys.REPORTED_USER, reportedUser)
                    putString("com.evdetor.mobile.dialog_fragment.LISTENER", listener)
                }
            }
    }
}
