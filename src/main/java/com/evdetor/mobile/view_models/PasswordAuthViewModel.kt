/*
 * Handles email and password sign-in and sign-up, and offers to store the credentials used with
 * the Play Services credentials client, which can also supply a stored credential for logging in.
 * login and createAccount keep the typed pair in pendingCredentials and send a request through
 * taskManager. After a login succeeds, that pair is posted once on state so the UI can pass it
 * back to saveCredentials. Lookups and saves that need a system dialog start it with request codes
 * 5 and 6, and handleActivityResult finishes them. The flow ends in postResult with an AuthState
 * whose credentialsSaved flag tells whether storing worked.
 */
package com.evdetor.mobile.view_models

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import androidx.lifecycle.LiveData
import app.api.AuthTokenRequest
import app.api.CreateAccountRequest
import app.api.LoginRequest
import api.PasswordLoginRequest
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.CredentialRequest
import com.google.android.gms.common.api.ResolvableApiException
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.core.async.AsyncRequestHandler
import com.evdetor.mobile.lib.jobs.net.CachedNetRequest
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.util.MutableValueLiveData
import logging.Logger2
import com.google.android.gms.auth.api.credentials.CredentialRequestResponse
import com.google.android.gms.auth.api.credentials.CredentialsClient
import com.google.android.gms.auth.api.credentials.CredentialsOptions
import com.google.android.gms.tasks.Task

class PasswordAuthViewModel : AwaitViewModel() {
    override val methodName = "manual"

    class Credentials(val email: String, val password: String)

    /**
     * success, message and error go unchanged to Outcome; only credentialsSaved is added, and it
     * is false on every failure path in this class.
     */
    class AuthState(success: Boolean,
                    message: String? = null,
                    error: CachedNetRequest? = null,
                    val credentialsSaved: Boolean) : AwaitViewModel.Outcome(success, message, error)

    /**
     * Non-null only between a successful login and the save step; postResult(Boolean) sets it back
     * to null before posting the outcome.
     */
    private val stateEvent = MutableValueLiveData<SingleEvent<Credentials>?>(null)

    val state: LiveData<SingleEvent<Credentials>?>
        get() = stateEvent

    /**
     * Set by login and createAccount, and cleared when a login succeeds; logins started from a
     * stored credential leave it null.
     */
    private var pendingCredentials: Credentials? = null

    /**
     * kotlin lazy builds the client on the first read of client, once per view model, and caches
     * the result, null included.
     */
    private val clientLazy = lazy(ClientInitializer)

    /**
     * Every use goes through ?. so a null client silently skips the request or save and its
     * completion listener.
     */
    private val client: CredentialsClient?
        get() = clientLazy.value

    private object ClientInitializer: () -> CredentialsClient? {
        override fun invoke(): CredentialsClient? {
            val options = CredentialsOptions.Builder()
                    .forceEnableSaveDialog()
                    .build()

            val client = com.google.android.gms.auth.api.credentials.Credentials.getClient(RWApp.getApp(), options)

            // Auto sign-in is turned off once, when the client is first created, for test runs.
            if (RWApp.getApp().isRunningTests()) {
                client?.disableAutoSignIn()
            }

            return client
        }
    }


    /**
     * The activity is carried through to the completion handler because a lookup may need a
     * resolution dialog started from it.
     */
    fun requestCredentials(activity: Activity) {
        val request = CredentialRequest.Builder()
            .setPasswordLoginSupported(true)
            .build()

        client?.request(request)?.addOnCompleteListener {
            onCredentialLookupComplete(activity, it)
        }
    }

    /**
     * Three outcomes: a returned credential logs in at once, a resolvable failure opens the
     * picker, and any other failure is only logged with no outcome posted.
     */
    private fun onCredentialLookupComplete(activity: Activity, task: Task<CredentialRequestResponse>) {
        if (task.isSuccessful) {
            val credential = task.result?.credential

            if (credential != null) {
                Logger2.log("Credential lookup complete, logging in")
                startAwaiting()
                taskManager.doRequest(PasswordLoginRequest(credential.id, credential.password
                        ?: ""))
            } else {
                Logger2.log("Successful credential lookup had empty result or credential")
            }

        } else {
            val e = task.exception
            if (e is ResolvableApiException) {
                // This requires showing UI to resolve the read request.
                Logger2.log("Attempting to start resolution for credential lookup")
                try {
                    // Code 6 must match the credential-resolution branch of handleActivityResult,
                    // which receives the picked credential.
                    e.startResolutionForResult(activity, 6)
                } catch (f: IntentSender.SendIntentException) {
                    Logger2.error(e, "Credential lookup failed: couldn't start resolution intent")
                }
            } else {
                Logger2.error(e, "Credential lookup failed")
            }
        }
    }

    /**
     * Success posts credentialsSaved true. A resolvable failure opens the save dialog, and its
     * answer arrives later under code 5. Any other failure posts false at once.
     */
    private fun onCredentialSaveComplete(activity: Activity, task: Task<Void>) {
        if (task.isSuccessful) {
            Logger2.log("Credential save complete")
            postResult(true)
        } else {
            var handled = false

            val exception = task.exception
            if (exception is ResolvableApiException) {
                // Try to resolve the save request.
                Logger2.log("Attempting to start resolution for save")
                try {
                    // When the dialog starts, handled becomes true so no result is posted here;
                    // handleActivityResult posts it instead.
                    exception.startResolutionForResult(activity, 5)
                    handled = true
                } catch (e: IntentSender.SendIntentException) {
                    // Could not resolve the request
                    Logger2.log(
                        "Credential save failed: couldn't start resolution intent",)
                }
                Logger2.error(task.exception, "Credential save failed")
            }

            if (!handled) {
                postResult(false)
            }
        }
    }

    /**
     * Skips startAwaiting when the awaiting flag is already true. This path sets no
     * pendingCredentials, so success finishes through postResult(false).
     */
    private fun loginWithCredential(credential: Credential) {
        if (awaitingLiveData.value != true) {
            startAwaiting()
        }
        taskManager.doRequest(PasswordLoginRequest(credential.id, credential.password))
    }

    /**
     * Clearing stateEvent first stops observers that attach later from being handed the same
     * credentials again.
     */
    private fun postResult(success: Boolean) {
        stateEvent.postValue(null)
        // The outcome is always successful here because login already succeeded; credentialsSaved only
        // carries whether the credentials were saved.
        postResult(AuthState(true, credentialsSaved = success))
    }

    // Try to save the credentials.
    fun saveCredentials(activity: Activity, credentials: Credentials) {
        // Blank values are never offered for saving; the flow ends with credentialsSaved false.
        if (!credentials.email.isBlank() && !credentials.password.isBlank()) {
            Logger2.log("Credential save possible, initiating")

            val builder = Credential.Builder(credentials.email)
                .setPassword(credentials.password)

            // Set the profile picture if user has one
            Account.get().photoUrl?.also { builder.setProfilePictureUri(Uri.parse(it)) }

            client?.save(builder.build())?.addOnCompleteListener {
                onCredentialSaveComplete(activity, it)
            }
        } else {
            Logger2.log("Not attempting to save blank email/password")
            postResult(false)
        }
    }

    fun createAccount(email: String, password: String, displayName: String, infoOk: Boolean) {
        // CreateAccountRequest takes displayName, password, email in that order, unlike the
        // method's parameters.
        val request = CreateAccountRequest(displayName, password, email, infoOk)
        // Stored before the request so the pair is available when a later login success is
        // handled.
        pendingCredentials = Credentials(email, password)
        startAwaiting()
        taskManager.doRequest(request)
    }

    fun login(email: String, password: String) {
        pendingCredentials = Credentials(email, password)
        startAwaiting()
        taskManager.doRequest(PasswordLoginRequest(email, password))
    }

    override fun handleActivityResult(requestCode: Int,
                                      resultCode: Int,
                                      data: Intent?): Boolean {
        // Codes 5 and 6 are the ones passed to startResolutionForResult above; any other code
        // returns false and is left to other handlers.
        when (requestCode) {
            5 -> {
                // Result of credential save
                val success = resultCode == Activity.RESULT_OK

                if (success) {
                    Logger2.log("handleActivityResult: Credential save complete")
                } else {
                    Logger2.log("handleActivityResult: Credential save canceled by user")
                }

                postResult(success)
                return true
            }
            6 -> { // Credential resolution
                var consumed = false

                Logger2.log("handleActivityResult: Credential resolution complete")

                if (data != null) {
                    // The picked credential travels as a parcelable extra under this key.
                    val cred : Credential? = data.getParcelableExtra("com.google.android.gms.credentials.Credential")

                    if (cred != null) {
                        // Start login if the user picked a credential
                        (cred.takeIf { resultCode == Activity.RESULT_OK })?.let {
                            loginWithCredential(it)
                            consumed = true
                        }
                    }
                }

                if (!consumed) {
                    Logger2.log("handleActivityResult: Credential resolution failed: $resultCode")
                }

                // Code 6 is always reported as handled, even when no login was started.
                return true
            }
            else -> return false
        }
    }

    /**
     * The request's own error text becomes the outcome message, and the request is attached for
     * callers that need its details.
     */
    fun postRequestError(request: CachedNetRequest) {
        postResult(
            AuthState(false,
                      message = request.error,
                      error = request,
                      credentialsSaved = false))
    }

    /**
     * Holds one handler per request type for login and sign-up. Each error path records the
     * failure and then posts a failed AuthState with credentialsSaved false.
     */
    override fun createTaskManager(): AsyncRequestHandler {
        return object : AsyncRequestHandler() {
            fun onRequestError(r: LoginRequest) {
                reportLoginError()
                postRequestError(r)
            }

            fun onRequestOk(r: LoginRequest) {
                // The request succeeded, but without a real account the login is treated as
                // failed.
                if (!Account.get().hasAccount) {
                    Logger2.warn("LoginRequest logged in to shadow user")
                    reportLoginError()
                    postResult(AuthState(false, credentialsSaved = false))
                    return
                }
                reportLogin()
                // Pending credentials are consumed once and handed to observers so they can be
                // saved. Logins started from a stored credential set none and finish at once with
                // credentialsSaved false.
                pendingCredentials?.also {
                    pendingCredentials = null
                    stateEvent.postValue(SingleEvent(it))
                } ?: postResult(false)
            }

            fun onRequestUnauthorized(r: LoginRequest) {
                reportLoginError()
                postRequestError(r)
            }

            fun onRequestError(r: CreateAccountRequest) {
                reportSignUpError()
                postRequestError(r)
            }

            fun onRequestOk(r: CreateAccountRequest) {
                reportSignUp()
                // A new account carries a token, and this exchanges it through a further
                // AuthTokenRequest. A success without a token is reported as an error even though
                // the request itself succeeded.
                r.authToken?.also {
                    doRequest(AuthTokenRequest(it))
                } ?: run {
                    Logger2.log("Successful CreateAccountRequest had null authToken")
                    postRequestError(r)
                }
            }
        }
    }
}
