/*
 * Opens the share card for a troute that is not local while no experience is active. The handler
 * is fixed on first access. performShareCard reloads the troute through an offline-retryable job
 * only when it is a trip owned by the current account, then starts the share card activity either
 * way.
 */
package app.troute.actions

import actionhost.ActionHost
import com.evdetor.mobile.actions.Action
import com.evdetor.mobile.actions.OfflineRetryableJobAction
import com.evdetor.mobile.activity.ShareCardActivity
import com.evdetor.mobile.lib.jobs.net.troutes.TrouteLoad
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.troutes.Troute
import kotlin.reflect.KSuspendFunction0
import nl.snp.mobile.R

class ShareCardTrouteAction(host: ActionHost, troute: Troute): TrouteAction(host, troute) {
    override val titleRes: Int
        get() = R.string.share

    override val resultCode: Int
        get() = R.drawable.ic_share_24dp

    override val cachedTitleRes: Int?
        get() = R.drawable.ic_share_28dp

    /**
     * Lazy, so the experience and local checks run only once per action instance.
     */
    private val actionLazy: KSuspendFunction0<Action.HandleResult>? by lazy {
        when(isExperienceActive || troute.isLocal) {
            true -> null
            false -> ::performShareCard
        }
    }

    override val handler get() = actionLazy

    private suspend fun performShareCard(): Action.HandleResult {
        // Only the user's own trips are reloaded first. Every troute opens the same share card.
        val intent = when (troute.isTrip && troute.userId == Account.get().id) {
            false -> ShareCardActivity.createIntent(troute)
            true -> {
                clearState()
                // No result from the job is read here, so the card opens whether or not this load
                // succeeds.
                OfflineRetryableJobAction.create(TrouteLoad(troute), host)

                ShareCardActivity.createIntent(troute)
            }

        }
        startActivity(intent)

        return Action.HandleResult.ActiveJobs(this)
    }
}
