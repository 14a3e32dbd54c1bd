/*
 * Tracks one pending async task for a screen: a subclass calls startAwaiting when work begins,
 * then postResult or setResult when it ends. Ending publishes the Outcome wrapped in a SingleEvent
 * and sets awaitingLiveData back to false. The AsyncRequestHandler comes from the subclass, is
 * registered under the concrete class name on first use, and is unregistered in onCleared. The
 * report helpers log analytics events tagged with the subclass's methodName.
 */
package com.evdetor.mobile.view_models

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import app.main.RWAppHelper
import com.evdetor.mobile.core.async.AsyncRequestHandler
import com.evdetor.mobile.lib.jobs.net.CachedNetRequest
import com.evdetor.mobile.lib.util.MutableValueLiveData
import logging.Logger2

/**
 * View model to start some async task, like a login attempt.
 *
 * Each result is posted once as a [SingleEvent], after which the awaiting state is cleared.
 */
abstract class AwaitViewModel: ViewModel() {
    /**
     * Open so that subclasses can carry extra fields. error may be null even when success is
     * false, because setResult defaults it to null.
     */
    open class Outcome(
        val success: Boolean,
        val message: String?,
        val error: CachedNetRequest?)

    private val awaitingData = MutableValueLiveData(false)
    val awaitingLiveData : LiveData<Boolean>
        get() = awaitingData

    var isAwaiting = false

    /**
     * The SingleEvent wrapper lets an observer that re-subscribes see the last outcome without
     * handling it a second time.
     */
    private val resultData = MutableValueLiveData<SingleEvent<Outcome>?>(null)
    val result : LiveData<SingleEvent<Outcome>?>
        get() = resultData

    /**
     * onCleared also reads taskManager, so a model that never used it still creates and registers
     * one just before unregistering it.
     */
    private val taskManagerLazy by lazy {
        createTaskManager().also {
            it.register(javaClass.name)
        }
    }

    protected val taskManager
        get() = taskManagerLazy

    protected abstract val methodName : String
    protected abstract fun createTaskManager() : AsyncRequestHandler

    override fun onCleared() {
        super.onCleared()
        taskManager.unRegister()
    }

    open fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) : Boolean {
        // No-op
        return false
    }

    protected fun startAwaiting() {
        // A second call while awaiting only logs a warning, and true is still posted.
        if (awaitingLiveData.value == true) {
            Logger2.warn("Already awaiting result, can't await again")
        }

        awaitingData.postValue(true)
    }

    protected fun postResult(result: Outcome) {
        resultData.postValue(SingleEvent(result))
        // Clear the awaiting state after posting the result.
        awaitingData.postValue(false)
    }

    protected open fun setResult(success: Boolean, message: String? = null, error : CachedNetRequest? = null) {
        postResult(Outcome(success, message, error))
    }

    protected fun reportSignUpError() {
        trackEvent("sign_up_error")
    }

    protected fun reportSignUp() {
        trackEvent("sign_up")
    }

    protected fun reportLoginError() {
        trackEvent("loginError")
    }

    protected fun reportLogin() {
        trackEvent("login")
    }

    private fun trackEvent(event: String) {
        val outcomeMethodParams = Bundle(1)
        outcomeMethodParams.putString("method", methodName)
        RWAppHelper.logEvent(event, outcomeMethodParams)
    }
}
