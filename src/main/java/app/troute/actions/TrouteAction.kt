/*
 * Base for actions on one troute, exposing the troute's download and kind flags and the global
 * experience state to subclasses, and naming itself by class and troute in toString.
 */
package app.troute.actions

import com.evdetor.mobile.actions.Action
import com.evdetor.mobile.lib.model.experiences.Experience
import com.evdetor.mobile.lib.model.troutes.Troute
import actionhost.ActionHost

abstract class TrouteAction(host: ActionHost, val troute: Troute) : Action(host) {
    open val cachedTitleRes: Int? = null

    /**
     * This is read on every access and is never cached.
     */
    protected val isExperienceActive: Boolean
        get() = Experience.active()

    protected val isMarkedForDownload: Boolean
        get() = troute.markedForDownload

    protected val isRouteOrTrip: Boolean
        get() = troute.isRoute || troute.isTrip

    override fun toString(): String {
        return this::class.simpleName + " " + troute
    }

    class ActionResult(action: Action) : Action.HandleResult.StartJobs(action)
}
