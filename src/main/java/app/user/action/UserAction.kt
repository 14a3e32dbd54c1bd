/*
 * Base for per-user actions: it holds the target user and a snapshot of its follow, and lets
 * subclasses decide whether they apply. After the inherited handling, it shows a toast naming the
 * user.
 */
package app.user.action

import actionhost.ActionHost
import app.resources2.AppUtils
import com.evdetor.mobile.actions.Action
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.users.RWUser
import logging.Logger2

abstract class UserAction(host: ActionHost, val user: RWUser): Action(host) {
    /**
     * Read once at construction, so later changes to user.following don't reach follow or the
     * lazily built handlers.
     */
    private val following = user.following

    protected val follow get() = following

    abstract val successMessageRes: Int

    protected val isSelf get() = Account.get().id == user.id

    override suspend fun handle(): HandleResult {
        Logger2.debug("handle: ${this::class.java.simpleName} userId: ${user.id} following: ${user.following}")
        val result = super.handle()
        // ActiveJobs shows the success text. StartJobs logs the request errors and shows the
        // generic error. Any other result shows no toast.
        val userMessage = when (result) {
            is HandleResult.ActiveJobs -> successMessageRes
            is HandleResult.StartJobs -> {
                val error = result.requests?.mapNotNull { it.error }?.joinToString("\n") ?: ""
                Logger2.error("${this::class.java.simpleName} failed: $error")
                genericErrorRes
            }
            else -> null
        }
        userMessage?.let { res ->
            showToast(AppUtils.getFormattedString(res, user.name))
        }
        return result
    }
}
