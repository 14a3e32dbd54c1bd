/*
 * Lets actions reach the current activity, its view and its launchers only while that activity is
 * at least resumed. The ViewModel keeps the latest host and view, and combines each with the
 * lifecycle state recorded by an observer. The getters suspend until the combined value is not
 * null. attachDetails must run before anything resolves, because that call registers the observer.
 * Permission requests, activity launches and dialogs each go through an inner handler whose start
 * call is given an id, and getEventId derives that id from the incoming result.
 */
package actionhost

import android.content.Intent
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import logging.Logger2
import com.evdetor.mobile.actions.Action
import com.evdetor.mobile.dialog_fragment.NotifyingDialogFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ActionHost : ViewModel() {
    /**
     * Starts as DESTROYED, so every gated flow is null and the getters suspend until attachDetails
     * registers the observer and the lifecycle reaches RESUMED.
     */
    private val lifecycleState = MutableStateFlow(Lifecycle.State.DESTROYED)
    private val lifecycleStateFlow: StateFlow<Lifecycle.State> = lifecycleState.asStateFlow()

    // Host details and view are only exposed while the host is at least resumed
    private val hostDetailsState = MutableStateFlow<ActivityDelegate?>(null)
    /**
     * Eagerly keeps the value current even with no collectors. For example, RESUMED passes the
     * details through, while STARTED or CREATED yields null, so getHostDetails keeps waiting.
     */
    private val hostDetailsFlow = hostDetailsState.combine(lifecycleState) { hostDetails, lifecycleState ->
        if (lifecycleState >= Lifecycle.State.RESUMED) {
            hostDetails
        } else {
            null
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val hostViewState = MutableStateFlow<View?>(null)
    /**
     * Same gating as the host details, applied to the view.
     */
    private val hostViewFlow = hostViewState.combine(lifecycleState) { hostView, lifecycleState ->
        if (lifecycleState >= Lifecycle.State.RESUMED) {
            hostView
        } else {
            null
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * There is no replay and the buffer holds ten events, so an eleventh uncollected event drops
     * the oldest one instead of suspending the emitter.
     */
    private val actionEvents = MutableSharedFlow<Action.HandleResult>(0, 10, BufferOverflow.DROP_OLDEST)
    private val actions = mutableListOf<Action>()
    /**
     * Same list under a read-only type, so callers see later adds and removes but can't mutate it
     * through this reference.
     */
    private val actionsReadOnly: List<Action> = actions

    private val permissionRequestHandler = PermissionRequestHandler()

    private val activityResultHandler = ActivityResultHandler()

    private val dialogCallbackHandler = DialogCallbackHandler()

    /**
     * On destroy the host is cleared before the state is recorded. Both gated flows then fall to
     * null.
     */
    private val lifecycleObserver = LifecycleEventObserver { source, event ->
        if (event == Lifecycle.Event.ON_DESTROY) {
            clearHost()
        }

        lifecycleState.value = source.lifecycle.currentState
    }

    override fun onCleared() {
        super.onCleared()

        clearHost()
    }

    /**
     * Drops the waits the named action left behind (its dialogs are shown under its name), so a
     * late callback can't resume a finished run.
     */
    fun clearHost(name: String) {
        dialogCallbackHandler.forget(name)
    }

    private fun clearHost() {
        hostDetailsState.value = null
        setHostView(null)
    }

    /**
     * Returns the first host seen once one is attached and resumed. Otherwise it suspends
     * indefinitely.
     */
    suspend fun getHostDetails(): ActivityDelegate = hostDetailsFlow.filterNotNull().first()
    suspend fun getHostView(): View = hostViewFlow.filterNotNull().first()

    suspend fun showProgress(tag: String) {
        // The caller returns as soon as the coroutine is launched. The progress call itself runs
        // on the main thread whenever a resumed host appears.
        viewModelScope.launch(Dispatchers.Main) {
            getHostDetails().progressManager.showProgress(tag)
        }
    }

    suspend fun hideProgress(tag: String) {
        viewModelScope.launch(Dispatchers.Main) {
            getHostDetails().progressManager.hideProgress(tag)
        }
    }

    fun getActions() = actionsReadOnly

    fun addAction(action: Action) {
        actions.add(action)
    }

    fun getActivityResultHandler(): ActivityResultHandler = activityResultHandler

    fun getDialogCallbackHandler(): DialogCallbackHandler = dialogCallbackHandler

    fun getLifecycleStateFlow() = lifecycleStateFlow

    fun getHostViewFlow() = hostViewFlow

    fun getPermissionRequestHandler(): PermissionRequestHandler = permissionRequestHandler

    fun getActionEvents() = actionEvents

    fun removeAction(action: Action) {
        actions.remove(action)
    }

    fun dismissDialog(ndf: NotifyingDialogFragment) {
        // When the fragment's state is already saved, the handler is never told about this dialog.
        if (!ndf.isStateSaved()) dialogCallbackHandler.onEvent(ndf)
    }

    fun attachDetails(hostDetails: ActivityDelegate) {
        // The equality guard stops the same observer from being added twice. The previous host's
        // observer is removed first, so the old lifecycle can no longer overwrite lifecycleState.
        // A newly added Lifecycle observer is sent catch-up events, so the state updates at once.
        if (hostDetailsState.value != hostDetails) {
            hostDetailsState.value?.lifecycle?.removeObserver(lifecycleObserver)
            hostDetailsState.value = hostDetails
            hostDetails.lifecycle.addObserver(lifecycleObserver)
        }
    }

    fun setHostView(host: View?) {
        hostViewState.value = host
    }

    inner class PermissionRequestHandler : SuspendingExternalCallback<Map<String, Boolean>, Set<String>>() {
        suspend fun getPermissions(permissions: Set<String>) = start(permissions) {
            Logger2.debug("getPermissions: launching request for $permissions")

            getHostDetails().permissionLauncher.launch(permissions.toTypedArray())
        }

        /**
         * The id is the result map's key set. A request for {CAMERA} yields a map whose keys are
         * {CAMERA}, matching the set passed to start.
         */
        override fun getEventId(event: Map<String, Boolean>): Set<String> {
            return event.keys
        }
    }

    inner class ActivityResultHandler : SuspendingExternalCallback<ActivityResult, Unit>() {
        /**
         * Every result carries the same Unit id that startActivityForResult passes to start, so
         * results are not told apart by id.
         */
        override fun getEventId(event: ActivityResult) {}

        suspend fun startActivityForResult(intent: Intent) = start(Unit) {
            Logger2.debug("startActivityForResult: $intent")

            getHostDetails().startActivityLauncher.launch(intent)
        }
    }

    inner class DialogCallbackHandler : SuspendingExternalCallback<NotifyingDialogFragment, String>() {
        override fun getEventId(event: NotifyingDialogFragment): String {
            // An untagged dialog logs a warning and falls back to an empty id instead of failing.
            return event.tag ?: run {
                Logger2.warn("getId: dialog has no tag: ${event.javaClass.simpleName}")
                ""
            }
        }

        /**
         * The tag serves both as the fragment tag and as the id given to start, so getEventId on
         * the dismissed fragment gives back the same value.
         */
        suspend fun showDialog(fragment: NotifyingDialogFragment, tag: String) = start(tag) {
            Logger2.debug("showDialog: $tag")

            fragment.show(getHostDetails().fragmentManager, tag)
        }
    }
}
