/*
 * Specializes MetaPinTrouteAction for unpinning, with an unpin title, icon, toast text and
 * UnPinRequest job. The pin stays enabled because isUnpinnable is always true.
 */
package app.troute.actions

import com.evdetor.mobile.lib.jobs.net.troutes.UnPinRequest
import com.evdetor.mobile.lib.model.troutes.Troute
import actionhost.ActionHost
import nl.snp.mobile.R

class UnpinTrouteAction(host: ActionHost, troute: Troute) : MetaPinTrouteAction(host, troute) {
    override val titleRes: Int = R.string.unpin
    override val resultCode: Int = R.drawable.ic_trsp_menu_check
    override val toastTextRes: Int = R.string.unpinned

    private val isUnpinnable = true

    override val isPinEnabled: Boolean
        get() = isUnpinnable

    override fun createPinJob(): UnPinRequest {
        return UnPinRequest(troute)
    }

}
