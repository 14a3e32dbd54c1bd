/*
 * Runs a Facebook login and a separate Facebook email-attach flow. Once bindLoginButton has
 * registered the SDK callback, a successful login starts awaiting and sends a FacebookTokenRequest
 * through the task manager. The handler methods in createTaskManager, chosen by request type,
 * chain follow-up requests until setResult or postResult reports the outcome. Activity results
 * must be passed to handleActivityResult so that the lazily created CallbackManager can deliver
 * them to the callback. attachFacebookAccount posts its outcome on loginState as a one-shot
 * Boolean instead.
 */
package com.evdetor.mobile.view_models

import android.content.Intent
import androidx.lifecycle.LiveData
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.core.async.AsyncRequestHandler
import com.evdetor.mobile.lib.jobs.net.CachedNetRequest
import com.evdetor.mobile.lib.util.MutableValueLiveData
import logging.Logger2
import app.api.AuthTokenRequest
import app.api.ErrorResponse
import app.api.FacebookEmailAttachRequest
import app.api.FacebookLoginRequest
import app.api.FacebookTokenRequest

class FacebookAuthViewModel : AwaitViewModel() {
    /**
     * Stays null until an email-attach request finishes, then holds SingleEvent(true) on success
     * or SingleEvent(false) on failure.
     */
    private val mutableLoginState = MutableValueLiveData<SingleEvent<Boolean>?>(null)
    val loginState: LiveData<SingleEvent<Boolean>?>
        get() = mutableLoginState
    /**
     * Created on first use by either handleActivityResult or bindLoginButton, and the same
     * instance is then shared by both.
     */
    private val loginManager = lazy {
        CallbackManager.Factory.create()
    }
    private val loginCallback = lazy {
        FacebookLoginCallback(this)
    }

    override val methodName: String
        get() = "facebook"

    /**
     * Awaiting is started before the request is sent, so the handlers below see isAwaiting as true
     * while the attach is in flight.
     */
    fun attachFacebookAccount(accessToken: String) {
        startAwaiting()
        taskManager.doRequest(FacebookEmailAttachRequest(accessToken))
    }

    override fun createTaskManager(): AsyncRequestHandler {
        return object: AsyncRequestHandler() {
            fun onRequestError(r: ErrorResponse) {
                reportLoginError()

                // The awaiting flag decides the branch: it either retries with a
                // FacebookLoginRequest built from the token request's user id and token, or ends
                // the flow with a failed result carrying the response.
                if (isAwaiting) {
                    val tokenRequest = r as FacebookTokenRequest
                    doRequest(FacebookLoginRequest(tokenRequest.userId, tokenRequest.token))
                } else {
                    setResult(false, error = r)
                }
            }

            fun onRequestError(r: FacebookLoginRequest) {
                reportSignUpError()
                // The access token goes into errorMessage only when the server says the account
                // already exists; otherwise errorMessage is null.
                val emailExisting = if (r.isAccountExisting()) r.accessToken else null

                postResult(AuthFailure(false, null, r, emailExisting))
            }

            fun onRequestOk(r: FacebookLoginRequest) {
                reportSignUp()
                // A successful login continues with an AuthTokenRequest for the returned auth
                // token instead of finishing right away.
                doRequest(AuthTokenRequest(r.authToken))
            }

            fun onRequestError(r: FacebookEmailAttachRequest) {
                Logger2.debug("EmailAttachRequest failed: ${r.error}")
                mutableLoginState.postValue(SingleEvent(false))
            }

            fun onRequestOk(r: FacebookEmailAttachRequest) {
                RWApp.logEvent("email_attach")
                mutableLoginState.postValue(SingleEvent(true))
            }

            /**
             * Unauthorized responses take exactly the same path as ordinary errors.
             */
            fun onRequestUnauthorized(r: ErrorResponse) {
                onRequestError(r)
            }

            fun onRequestOk(r: ErrorResponse) {
                reportLogin()
                setResult(true)
            }
        }
    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returns whether the Facebook callback manager consumed this activity result.
        return loginManager.value.onActivityResult(requestCode, resultCode, data)
    }

    fun bindLoginButton(button: LoginButton) {
        button.registerCallback(loginManager.value, loginCallback.value)
    }

    private class FacebookLoginCallback(private val model: FacebookAuthViewModel) : FacebookCallback<LoginResult> {
        /**
         * Cancelling changes neither the awaiting state nor the result.
         */
        override fun onCancel() {}

        override fun onSuccess(result: LoginResult) {
            model.startAwaiting()
            val token = result.accessToken
            model.taskManager.doRequest(FacebookTokenRequest(token.token, token.userId))
        }

        override fun onError(exception: FacebookException) {
            model.setResult(false, exception.message)
        }

    }

    /**
     * Outcome subtype that adds errorMessage, which the FacebookLoginRequest error handler fills
     * with the access token when the account already exists.
     */
    class AuthFailure(
        success: Boolean,
        message: String? = null,
        error: CachedNetRequest? = null,
        val errorMessage: String? = null)
            : AwaitViewModel.Outcome(success, message, error)
}
