/*
 * A route-page action built on MetaLikeTrouteAction. It supplies the title, the icon resource, the
 * like check and a TrouteUnlike request for the troute.
 */
package app.troute.actions

import app.storage.TrouteData
import actionhost.ActionHost
import com.evdetor.mobile.lib.jobs.net.troutes.TrouteUnlike
import nl.snp.mobile.R

class UnlikeTrouteAction(host: ActionHost, data: TrouteData) : MetaLikeTrouteAction(host, data) {
    override val titleRes = R.string.action_like
    override val resultCode = R.drawable.ic_trsp_social_like

    /**
     * True only when likedByCurrentUser is exactly true; null counts as false.
     */
    override val isNotLikedByUser: Boolean get() = data.troute.likedByCurrentUser == true

    /**
     * Each call builds a new TrouteUnlike request object.
     */
    override fun createRequest(): TrouteUnlike {
        return TrouteUnlike(troute)
    }
}
