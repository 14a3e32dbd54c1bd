/*
 * Validates a new password and its confirmation locally, then on the IO dispatcher either resets
 * the password for the given email or updates the signed-in account's profile. Both paths pass
 * their request to OfflineRetryableJobAction.create and then check the job for an error. Failures
 * go through handleFailure, which picks a snackbar message and wraps the job in a FailedResult.
 * Success shows a toast and may finish the activity.
 */
package com.evdetor.mobile.actions.misc

import actionhost.ActionHost
import android.app.Activity
import api.ResetPasswordRequest
import com.evdetor.mobile.actions.Action
import com.evdetor.mobile.actions.OfflineRetryableJobAction
import com.evdetor.mobile.core.async.jobs.RWAsyncJob
import com.evdetor.mobile.lib.jobs.net.troutes.UserProfile
import com.evdetor.mobile.lib.jobs.net.troutes.UserUpdate
import com.evdetor.mobile.lib.model.Account
import logging.Logger2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.snp.mobile.R
import app.resources2.AppUtils
class UpdatePasswordAction(host: ActionHost,
                           private val password: String,
                           private val passwordConfirmation: String,
                           private val email: String?, // if null, then use existing authed account
                           private val showFieldErrors: Boolean,
                           private val finishOnSuccess: Boolean)
    : Action(host) {

  /**
   * Maps server field keys to local fields, so that only password-related response errors reach
   * handleFailure.
   */
  enum class PasswordField(val serialName: String) {
    Password("password"),
    Confirmation("password_confirmation");

    companion object {
      val bySerialName: Map<String, PasswordField> by lazy {
        values().associateBy { it.serialName }
      }
    }
  }

  /**
   * Carries the error text and per-field errors along with the failed job.
   */
  class FailedResult(action: Action, private val message: String?, val fieldErrors: Map<PasswordField, List<String>>?, requests: List<RWAsyncJob>?) : HandleResult.StartJobs(action, requests)

  override val handler = this::perform

  private val newPasswordLabel: String by lazy {
    AppUtils.getString(R.string.new_password)
  }

  /**
   * With no field errors, the request error (or the generic text) is shown. With field errors and
   * showFieldErrors, each field becomes one line: {Password: [a, b]} gives the new-password label
   * followed by "a, b". Otherwise nothing is shown. The result still holds the request-level error
   * in every case.
   */
  private fun handleFailure(job: RWAsyncJob?, fieldErrors: Map<PasswordField, List<String>>?): HandleResult {
    val reqError = job?.error
    Logger2.d("onFailure reqError: $reqError, fieldErrors: $fieldErrors")

    val error = reqError ?: AppUtils.getString(genericErrorRes)
    var message: String? = error
    if (fieldErrors.isNullOrEmpty()) {
      // No field errors, show the request error
    } else if (showFieldErrors) {
      message = fieldErrors.values.joinToString("\n") { errors ->
        "$newPasswordLabel ${errors.joinToString(", ")}"
      }
    } else {
      // Field errors are not shown
      message = null
    }

    message?.let { showSnackbar(it) }
    return FailedResult(this, error, fieldErrors, listOfNotNull(job))
  }

  private suspend fun handleSuccess(): HandleResult {
    Logger2.d("onSuccess")
    val message = AppUtils.getString(R.string.password_updated)
    showToast(message)
    if (finishOnSuccess) finishActivity(Activity.RESULT_OK)
    return HandleResult.ActiveJobs(this)
  }

  /**
   * Builds a single-field error with no job, so the FailedResult carries an empty request list.
   */
  private fun fieldFailure(field: PasswordField, messageRes: Int): HandleResult {
    return handleFailure(null, mapOf(field to listOf(AppUtils.getString(messageRes))))
  }

  private suspend fun perform(): HandleResult {
    // Passwords under four characters fail before the match check, so a short mismatched pair
    // reports only the length error.
    if (this.password.length < 4)
      return fieldFailure(PasswordField.Password, R.string.password_insufficient_length)
    if (this.password != this.passwordConfirmation)
      return fieldFailure(PasswordField.Confirmation, R.string.passwords_must_match)

    clearState()
    return withContext(Dispatchers.IO) {
      if (email != null) resetPassword(email)
      else updatePassword()
    }
  }

  private suspend fun resetPassword(email: String): HandleResult {
    val job = ResetPasswordRequest(this.password, email)
    OfflineRetryableJobAction.create(job, host)
    // A failed reset passes no field errors, so only the request error can be shown.
    if (!job.hasNoError()) return handleFailure(job, null)
    return handleSuccess()
  }

  private suspend fun updatePassword(): HandleResult {
    // If there is no account, or hasAccount is false, this returns StartJobs without a message and
    // without sending any request.
    val userId = (Account.get().takeIf { it.hasAccount }?.id) ?: run {
      Logger2.i("Attempted to reset password without an account")
      return HandleResult.StartJobs(this)
    }
    val profile = UserProfile(password = this.password, password_confirmation = this.passwordConfirmation)
    val job = UserUpdate(userId, profile)
    OfflineRetryableJobAction.create(job, host)
    // Only response keys that match a PasswordField are kept: the keys password and email keep
    // just password. If responseFields is null, null is passed and the request error is shown.
    if (!job.hasNoError()) return handleFailure(job, job.responseFields?.mapNotNull { (k, v) ->
      PasswordField.bySerialName[k]?.let { it to v }
    }?.toMap())
    return handleSuccess()
  }

}
