/*
 * Holds the deletion-flow state shared through the activity scope. feedbackText is seeded from an
 * app preference and written back on every change, and submitEnabled is a flag that the feedback
 * screen switches off. Creating the view model also starts ErrorResponse work on the IO
 * dispatcher.
 */
package app.deleteaccount

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ErrorResponse
import app.resources2.AppUtils
import app.ui.Outcome
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class DeleteAccountViewModel : ViewModel() {
    companion object

    /**
     * The setter is private so the flow object itself is never swapped. A null preference read
     * becomes "".
     */
    var feedbackText = MutableStateFlow(
        AppUtils.readStringPrefApp("com.evdetor.mobile.settings.SETTINGS_DELETE_FEEDBACK", "") ?: ""
    )
        private set

    private val resultState = MutableStateFlow<Outcome<Unit>?>(null)
    private val result = resultState.asStateFlow()
    val submitEnabled = MutableStateFlow(false)

    /**
     * onEach sees the current value first, so the stored text is written back once when the view
     * model is created.
     */
    init {
        // It runs off the main thread and is cancelled with viewModelScope when the view model is
        // cleared.
        viewModelScope.launch(Dispatchers.IO) { ErrorResponse(false, true).doWork() }

        // Persist the feedback text whenever it changes
        feedbackText.onEach { text ->
            AppUtils.writeStringPrefApp("com.evdetor.mobile.settings.SETTINGS_DELETE_FEEDBACK", text)
        }.launchIn(viewModelScope)
    }
}
