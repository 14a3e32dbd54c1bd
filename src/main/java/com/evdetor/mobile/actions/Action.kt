/*
 * Base for operations run against an ActionHost. start launches handle on a background dispatcher.
 * handle registers the action with the host under a shared mutex, so the same instance cannot run
 * twice at once. It then runs the subclass handler, emits the HandleResult to the host's event
 * flow, and finally clears host state and deregisters. Helpers let handlers show confirmation
 * dialogs that throw UserCancelledException unless the positive button is pressed, which handle
 * turns into an ErrorResult, and reach the host activity, fragments, toasts and snackbars.
 */
package com.evdetor.mobile.actions

import android.content.Intent
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.viewModelScope
import com.google.android.material.snackbar.Snackbar
import com.evdetor.mobile.activity.RWAppCompatActivity
import com.evdetor.mobile.core.async.jobs.RWAsyncJob
import com.evdetor.mobile.dialog_fragment.NotifyingDialogFragment
import com.evdetor.mobile.dialog_fragment.SimpleAlertDialogFragment
import actionhost.ActionHost
import logging.Logger2
import nl.snp.mobile.R
import app.resources2.AppUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

abstract class Action(protected val host: ActionHost) {
    companion object {
        /**
         * Shared by every Action instance, so the contains check and addAction in handle happen as
         * one step across all actions, not per host.
         */
        private val activeLock = Mutex()
    }

    /**
     * Outcome that handle returns and emits: StartJobs and ActiveJobs carry RWAsyncJob lists,
     * while ErrorResult carries none.
     */
    sealed class HandleResult(val action: Action) {

        /**
         * requests defaults to null; the secondary constructor wraps a single job in a one-element
         * list.
         */
        open class StartJobs(action: Action, val requests: List<RWAsyncJob>? = null) : HandleResult(action) {
            constructor(action: Action, request: RWAsyncJob) : this(action, listOf(request))
        }
        open class ActiveJobs(action: Action, val requests: List<RWAsyncJob> = listOf()) : HandleResult(action)
        class ErrorResult(action: Action) : HandleResult(action)

        companion object Factory {
            // Jobs need starting again if at least one of them ended with an error; all done fine is ActiveJobs
            fun fromRequests(action: Action, requests: List<RWAsyncJob>): HandleResult = if (requests.any { !it.hasNoError() }) {
                HandleResult.StartJobs(action, requests)
            } else {
                HandleResult.ActiveJobs(action, requests)
            }

            /**
             * Example: one job whose hasNoError() is false gives StartJobs with that job; if it is
             * true, the result is ActiveJobs.
             */
            fun fromRequest(action: Action, request: RWAsyncJob): HandleResult = fromRequests(action, listOf(request))
        }
    }

    /**
     * When both titleText and titleRes are set, getTitle uses titleText.
     */
    open val titleRes: Int? = null
    open val titleText: String? = null
    open val resultCode: Int? = null

    // Runs handle() in the host's scope and logs any failure other than cancellation.
    fun start(): Job = host.viewModelScope.launch(Dispatchers.Default) {
        handle()
    }.apply {
        // The completion cause is null on normal completion; cancellations, including the
        // duplicate-run one thrown in handle, are not logged.
        invokeOnCompletion {
            if (it != null && it !is CancellationException) {
                Logger2.error(it, "${this@Action::class.java.name} failed")
            }
        }
    }

    open suspend fun handle(): Action.HandleResult {
        // The lock covers only registration, not the handler run, so different actions can run
        // their handlers concurrently.
        activeLock.withLock {
            if (host.getActions().contains(this)) {
                Logger2.debug("handle: ${this::class.java.simpleName}(${hashCode().toString(16)}) already active")
                // This is thrown before the try block, so the finally below does not run and the
                // instance that is already running stays registered.
                throw CancellationException()
            }

            host.addAction(this)
        }

        try {
            Logger2.debug("handle: ${this::class.java.simpleName} ${Integer.toHexString(hashCode())}")

            val result = try {
                // A missing handler, or one that returns null, yields an empty StartJobs.
                handler?.invoke() ?: Action.HandleResult.StartJobs(this)
            } catch (e: Action.UserCancelledException) {
                Action.HandleResult.ErrorResult(this)
            }

            // tryEmit does not suspend; a false return is only logged, and the result is still
            // returned to the caller.
            if (!host.getActionEvents().tryEmit(result)) {
                Logger2.debug("handle: couldn't send result")
            }
            return result
        } finally {
            // Host state is keyed by the class name, so instances of the same subclass share one
            // key.
            host.clearHost(actionName)
            host.removeAction(this)
        }
    }

    fun hasHandler() = handler != null

    protected abstract val handler: (suspend () -> Action.HandleResult?)?

    protected val genericErrorRes: Int get() = R.string.generic_error

    fun getTitle(): String {
        // Example: if titleText is null and titleRes is null, the title is the empty string.
        return titleText ?: titleRes?.let { AppUtils.getString(it) } ?: ""
    }

    protected val actionName: String get() = this::class.java.name

    /**
     * The host's name becomes the listener tag passed to withListener for confirm dialogs.
     */
    protected suspend fun getDialogTag(): String {
        return host.getHostDetails().getName()
    }

    protected suspend fun showConfirmDialog(
        @StringRes titleRes: Int?,
        @StringRes messageRes: Int?,
        @StringRes positiveRes: Int? = android.R.string.ok,
        @StringRes negativeRes: Int? = android.R.string.cancel,
        cancelable: Boolean = true,
    ) {
        val fragment = SimpleAlertDialogFragment.newFromResources(
            titleRes,
            messageRes,
            positiveRes,
            negativeRes,
        )
        fragment.setCancelable(cancelable)
        fragment.withListener(getDialogTag())

        showConfirmDialog(fragment)
    }

    protected suspend fun showConfirmDialog(
        title: String?,
        message: String,
        positive: String? = AppUtils.getString(android.R.string.ok),
        negative: String? = AppUtils.getString(android.R.string.cancel),
        cancelable: Boolean = true,
    ) {
        val fragment = SimpleAlertDialogFragment.newFromStrings(
            title,
            message,
            positive,
            negative,
        )
        fragment.setCancelable(cancelable)
        fragment.withListener(getDialogTag())

        showConfirmDialog(fragment)
    }

    /**
     * Suspends in the host's dialog callback handler and returns the fragment once dismissed; the
     * tag defaults to the class name.
     */
    protected suspend fun showDialog(fragment: NotifyingDialogFragment, tag: String = actionName): NotifyingDialogFragment =
        host.getDialogCallbackHandler().showDialog(fragment, tag)

    private suspend fun showConfirmDialog(fragment: SimpleAlertDialogFragment) {
        // The ".confirm" suffix keeps confirm dialogs on a different tag from showDialog's
        // default.
        val dismissed = showDialog(fragment, actionName + ".confirm")

        // Any dismissal other than the positive button counts as cancellation and aborts the
        // handler via the exception.
        if (dismissed.dismissClick != NotifyingDialogFragment.DismissClick.Positive) {
            throw Action.UserCancelledException()
        }
    }

    protected suspend fun waitForResume() {
        // Suspends until the host's lifecycle flow emits a state at or above RESUMED.
        host.getLifecycleStateFlow().filter { it >= Lifecycle.State.RESUMED }.first()
    }

    protected fun showToast(text: String, duration: Int = Toast.LENGTH_LONG) {
        // Fire-and-forget: the toast is posted on Main in the host scope, and the caller does not
        // wait for it.
        host.viewModelScope.launch(Dispatchers.Main) {
            val activity = host.getHostDetails().activity
            Toast.makeText(activity, text, duration).show()
        }
    }

    protected fun showSnackbar(text: String, duration: Int = Snackbar.LENGTH_LONG, maxLines: Int = 4) {
        host.viewModelScope.launch(Dispatchers.Main) {
            val view = host.getHostView()
            val snackbar = Snackbar.make(view, text, duration)

            // The null-safe call leaves the line limit unchanged if the snackbar view has no such
            // text view.
            snackbar.view.findViewById<TextView>(R.id.snackbar_text)?.also {
                it.maxLines = maxLines
            }

            snackbar.show()
        }
    }

    protected suspend fun startService(intent: Intent) {
        host.getHostDetails().activity.startService(intent)
    }

    protected suspend fun startActivity(intent: Intent) {
        host.getHostDetails().activity.startActivity(intent)
    }

    protected suspend fun startActivityForResult(intent: Intent): Pair<Int, Intent?> {
        // Suspends until the started activity returns its result.
        val result = host.getActivityResultHandler().startActivityForResult(intent)
        Logger2.debug("onActivityResult ${this::class.java.simpleName} req: $intent, res: ${result.resultCode}")
        return Pair(result.resultCode, result.data)
    }

    protected suspend fun <T> withHostActivity(block: suspend (activity: RWAppCompatActivity) -> T): T = block(host.getHostDetails().activity)

    protected suspend fun finishActivity(resultCode: Int? = null) {
        host.getHostDetails().activity.apply {
            // With a null resultCode, the activity finishes without setting a result.
            if (resultCode != null) {
                setResult(resultCode)
            }
            finish()
        }
    }

    protected suspend fun addFragment(fragment: Fragment, tag: String): FragmentManager = withContext(Dispatchers.Main) {
        val fragmentManager = host.getHostDetails().fragmentManager
        // Flushing pending transactions first lets findFragmentByTag see a fragment that was
        // committed just before, so it gets replaced instead of duplicated.
        fragmentManager.executePendingTransactions()

        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentManager.findFragmentByTag(tag)?.also {
            fragmentTransaction.remove(it)
        }
        fragmentTransaction.add(fragment, tag)
        // commit is asynchronous, so the fragment is attached after this returns, on a later
        // main-thread pass.
        fragmentTransaction.commit()

        fragmentManager
    }

    protected suspend fun clearState() {
        // Uses the same key that handle clears in its finally, so state can be dropped mid-run.
        host.clearHost(actionName)
    }

    class UserCancelledException : Exception()
}
