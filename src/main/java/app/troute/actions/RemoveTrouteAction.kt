/*
 * Offers removal of a troute that is marked for download, with no handler while an experience is
 * active.
 */
package app.troute.actions

import com.evdetor.mobile.lib.model.troutes.Troute
import kotlin.reflect.KSuspendFunction0
import actionhost.ActionHost
import nl.snp.mobile.R
import kotlin.reflect.KFunction

class RemoveTrouteAction(host: ActionHost, troute: Troute) : TrouteAction(host, troute) {

    /**
     * Lazy, so the experience and download states are read once, on first access, and not checked
     * again.
     */
    override val handler: KSuspendFunction0<HandleResult>? by lazy {
            when {
                isExperienceActive || !isMarkedForDownload -> null
                else -> this::perform
            }
    }

    override val titleRes = R.string.remove

    private suspend fun perform(): HandleResult {
        return HandleResult.ActiveJobs(this)
    }
}
