/*
 * Sends the user's pending profile edits and an optional new photo to the server on a background
 * coroutine, then publishes the result through saveStateFlow. Callers fill changes and sourceUri,
 * then call syncChanges. While a request runs the state is Empty. It then becomes Success with the
 * new account data, a Failure, or null again when there was nothing to send.
 */
package com.evdetor.mobile.activity

import android.net.Uri
import actionhost.ActionHost
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ui.Outcome
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.actions.OfflineRetryableJobAction
import com.evdetor.mobile.lib.jobs.net.troutes.UserProfile
import com.evdetor.mobile.lib.jobs.net.troutes.UserUpdate
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.AccountData
import logging.Logger2
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class EditProfileViewModel : ViewModel() {
    /**
     * Holds the running save, so a second syncChanges call made while it is active returns without
     * launching another.
     */
    private var syncJob: Job? = null
    val changes = UserProfile()
    var sourceUri: Uri? = null

    private val saveState = MutableStateFlow<Outcome<AccountData>?>(null)
    val saveStateFlow = saveState.asStateFlow()

    private val contentResolver = RWApp.getApp().contentResolver

    class ErrorWithHeaders(error: String, val headers: Map<String, List<String>>?) : Outcome.Failure(error)

    fun syncChanges(host: ActionHost) {
        if (syncJob?.isActive == true) {
            Logger2.debug("sendSaveRequest: request already in flight, not sending")
            return
        }

        saveState.value = Outcome.Empty
        syncJob = viewModelScope.launch(Dispatchers.IO) {
            // The photo is attached only when the resolver reports a type that parses as a media
            // type and the stream opens; otherwise only form fields are sent.
            val photoPart = sourceUri
                ?.let { contentResolver.getType(it)?.toMediaTypeOrNull()?.let { type -> it to type } }
                ?.let { (uri, mediaType) -> contentResolver.openInputStream(uri)?.let { UserUpdate.PhotoPart(mediaType, it) } }

            // With nothing to send, the state is reset to null instead of staying Empty, so
            // observers see no pending save.
            if (changes.toFormFields().isEmpty() && photoPart == null) {
                Logger2.debug("sendSaveRequest: No changes made")
                saveState.value = null
                return@launch
            }

            val account = Account.get()
            val profile = UserUpdate(userId = account.id, data = changes, photo = photoPart)
            // The error and account data are read from profile as soon as this call returns.
            OfflineRetryableJobAction.create(profile, host)

            // A response without account data still counts as a failure, and a server error
            // carries the response fields along as headers.
            val outcome = if (profile.hasNoError()) {
                val accountData = profile.accountData
                if (accountData != null) {
                    // The stored account is updated before observers see Success.
                    Account.setData(accountData)
                    Outcome.Success(accountData)
                } else {
                    Outcome.Failure("No account data in response")
                }
            } else {
                ErrorWithHeaders(profile.error ?: "", profile.responseFields)
            }

            saveState.value = outcome
        }
    }
}
