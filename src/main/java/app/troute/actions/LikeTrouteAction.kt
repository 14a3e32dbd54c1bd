/*
 * The like variant of the shared like action builds a TrouteLikeRequest for its troute.
 */
package app.troute.actions

import actionhost.ActionHost
import app.storage.TrouteData
import com.evdetor.mobile.lib.jobs.net.troutes.TrouteLikeRequest
import nl.snp.mobile.R

class LikeTrouteAction(host: ActionHost, data: TrouteData) : MetaLikeTrouteAction(host, data) {
    override val titleRes: Int = R.string.action_like
    override val resultCode = R.drawable.ic_trsp_social_like_outline
    /**
     * Anything but an explicit true, including null, counts as not liked, so the action is still
     * offered.
     */
    override val isNotLikedByUser: Boolean get() = (data.troute.likedByCurrentUser != true)
    override fun createRequest(): TrouteLikeRequest {
        return TrouteLikeRequest(troute)
    }
}
