/*
 * Signs in with Google and trades the ID token for an app session. signIn starts awaiting and
 * either reuses the last signed-in account or launches the sign-in activity with request code 7,
 * whose result must be forwarded to handleActivityResult. Both paths meet in handleSignInAccount,
 * which sends a GoogleSignInRequest through the task manager. On success the handler reads the
 * auth token, reports sign-ups, and sends an AuthTokenRequest; every failure path calls
 * setResult(false, ...). signInSilently is separate and only posts a one-shot true to the private
 * loginState.
 */
package com.evdetor.mobile.view_models

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.core.async.AsyncRequestHandler
import com.evdetor.mobile.lib.util.MutableValueLiveData
import logging.Logger2
import app.api.AuthTokenRequest
import app.api.ErrorResponse
import app.api.GoogleSignInRequest
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes

class GoogleAuthViewModel : AwaitViewModel() {
    private val loginState = MutableValueLiveData<SingleEvent<Boolean>?>(null)
    /**
     * Built on first use from the default sign-in options plus requests for an ID token and email;
     * handleSignInAccount sends the ID token to the server.
     */
    private val signInClient = lazy {
        val googleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
            .requestEmail()
            .build()
        GoogleSignIn.getClient(RWApp.getApp(), googleSignInOptions)
    }

    override val methodName: String
        get() = "google"

    /**
     * Without an ID token there is nothing to send to the server, so the flow ends as a failure.
     */
    private fun handleSignInAccount(account: GoogleSignInAccount) {
        Logger2.log("onSignIn: ${account.email}")
        val idToken = account.idToken
        if (idToken != null) {
            // newUser mirrors the awaiting flag that signIn sets through startAwaiting.
            taskManager.doRequest(GoogleSignInRequest(authCode = idToken, newUser = isAwaiting))
        } else {
            Logger2.log("onSignIn: account has null idToken")
            setResult(false)
        }
    }

    fun signIn(activity: Activity) {
        startAwaiting()
        // A cached account skips the sign-in UI entirely and goes straight to the server request.
        val account = GoogleSignIn.getLastSignedInAccount(RWApp.getApp())
        if (account != null) {
            handleSignInAccount(account)
        } else {
            signInClient.value?.also {
                // 7 is the request code handled in handleActivityResult
                activity.startActivityForResult(
                        it.signInIntent,
                        7
                )
            }
        }
    }

    override fun createTaskManager(): AsyncRequestHandler {
        return object: AsyncRequestHandler() {
            /**
             * Generic errors and unauthorized responses are handled identically: both report a
             * login error and fail with the response's error text.
             */
            fun onRequestError(r: ErrorResponse) {
                reportLoginError()
                setResult(false, r.error, r)
            }

            fun onRequestUnauthorized(r: ErrorResponse) {
                reportLoginError()
                setResult(false, r.error, r)
            }

            fun onRequestError(r: GoogleSignInRequest) {
                Logger2.log("GoogleSignInRequest failed: ${r.error}")
                reportLoginError()
                setResult(false, r.error, r)
            }

            fun onRequestOk(r: GoogleSignInRequest) {
                val response = r.response
                // A missing response, user or token all collapse to null here and fall into the
                // failure branch below.
                val authToken = response?.user?.authToken

                if (authToken != null) {
                    Logger2.log("GoogleSignInRequest succeeded, doing login with auth token")
                    val extras = response?.extras
                    // The new-account flag is looked up in the response extras under the Boolean
                    // class key, and only a first value that is exactly true counts. For example,
                    // values [true] reports a sign-up, while a missing map, [] or [false] means an
                    // existing account.
                    val newAccount = extras
                        ?.extras?.get(java.lang.Boolean::class.java)
                        ?.values?.toList().let { if (it is List<*>) it else null }
                        ?.firstOrNull() == true

                    if (newAccount) {
                        reportSignUp()
                    }

                    // Even when the server has signed the user in, the flow continues with an
                    // AuthTokenRequest before the result is set.
                    doRequest(AuthTokenRequest(authToken = authToken))
                } else {
                    if (response != null) {
                        Logger2.log("GoogleSignInRequest has no auth token")
                    } else {
                        Logger2.log("GoogleSignInRequest has no response object")
                    }

                    reportLoginError()
                    setResult(false, error = r)
                }
            }

            /**
             * Reports a completed login and ends the awaited flow successfully.
             */
            fun onRequestOk(r: ErrorResponse) {
                reportLogin()
                setResult(true)
            }
        }
    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        when (requestCode) {
            // request code used when starting the sign-in activity
            7 -> {
                Logger2.log("handleActivityResult: handle google sign in finished")
                try {
                    val account =
                        GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)
                    if (account != null) {
                        handleSignInAccount(account)
                    } else {
                        Logger2.log("onGoogleSignIn: getResult returned null")
                        setResult(false)
                    }
                } catch (e: ApiException) {
                    // The ApiException status code indicates the detailed failure reason.
                    val code = GoogleSignInStatusCodes.getStatusCodeString(e.statusCode)
                    Logger2.log("onGoogleSignIn: API exception: $code: ${e.message}")
                    // The readable status-code name, not the raw number, becomes the result
                    // message.
                    setResult(false, code)
                }

                // Returning true marks request code 7 as consumed, whatever the sign-in outcome
                // was.
                return true
            }
        }

        return false
    }

    fun signInSilently() {
        // The listener runs when the task completes, whether silent sign-in succeeded or failed,
        // and posts true either way; the returned account is not read here.
        signInClient.value?.silentSignIn()?.addOnCompleteListener { loginState.postValue(SingleEvent(true)) }
    }
}
