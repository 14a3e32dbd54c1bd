/*
 * Shows a simple alert dialog and reports which button closed it. The title, body and button
 * labels can be given as ready strings or as resource ids; the ids are turned into text once, at
 * construction, through AppUtils.getString. The handler property points at perform. perform builds
 * the dialog, applies the cancelable flag, waits on showDialog and wraps the dismiss click in a
 * ShowAlertResult. Subclasses may override perform.
 */
package app.actions.misc

import actionhost.ActionHost
import kotlin.reflect.KSuspendFunction0
import app.resources2.AppUtils
import com.evdetor.mobile.actions.Action
import com.evdetor.mobile.dialog_fragment.NotifyingDialogFragment
import com.evdetor.mobile.dialog_fragment.SimpleAlertDialogFragment
import kotlin.reflect.KFunction

open class ShowAlertAction : Action {
    /**
     * Carries the dismiss click so callers can tell which button closed the dialog; it is an
     * ActiveJobs result whatever the click was.
     */
    class ShowAlertResult(action: Action, val click: NotifyingDialogFragment.DismissClick) : Action.HandleResult.ActiveJobs(action)

    override val handler: KSuspendFunction0<Action.HandleResult> = ::perform

    private val title: String?
    private val body: String?
    private val positiveLabel: String?
    private val negativeLabel: String?
    private val cancelable: Boolean

    constructor(host: ActionHost, title: String?, body: String?, positiveLabel: String?, negativeLabel: String?, cancelable: Boolean) : super(host) {
        this.title = title
        this.body = body
        this.positiveLabel = positiveLabel
        this.negativeLabel = negativeLabel
        this.cancelable = cancelable
    }

    /**
     * Every argument has a default, so a null id leaves that part of the dialog unset.
     */
    constructor(host: ActionHost, title: Int? = null, body: Int? = null, positiveLabel: Int? = null, negativeLabel: Int? = null, cancelable: Boolean = true) : super(host) {
        this.title = title?.let { AppUtils.getString(it) }
        this.body = body?.let { AppUtils.getString(it) }
        this.positiveLabel = positiveLabel?.let { AppUtils.getString(it) }
        this.negativeLabel = negativeLabel?.let { AppUtils.getString(it) }
        this.cancelable = cancelable
    }

    protected open suspend fun perform(): HandleResult {
        val dialog = SimpleAlertDialogFragment.FACTORY.newFromStrings(title, body, positiveLabel, negativeLabel)
        // Set before showing, so back-press and outside-tap dismissal follow the constructor flag,
        // which defaults to true.
        dialog.isCancelable = cancelable

        val result = showDialog(dialog, actionName)
        return ShowAlertResult(this@ShowAlertAction, result.dismissClick)
    }
}
