/*
 * Pin variant of the meta pin action: it supplies the pin icon, title and toast texts, builds a
 * PinRequest for the troute as its job and sets isPinEnabled to false.
 */
package app.troute.actions

import actionhost.ActionHost
import app.resources2.AppUtils
import com.evdetor.mobile.lib.jobs.net.troutes.PinRequest
import com.evdetor.mobile.lib.model.troutes.Troute
import nl.snp.mobile.R

class PinTroute(host: ActionHost, troute: Troute) : MetaPinTrouteAction(host, troute) {
    override val resultCode: Int = R.drawable.ic_trsp_menu_pin
    override val titleRes: Int = R.string.pin
    /**
     * Formatted on first use, with an empty name when the troute has none.
     */
    override val label: String by lazy {
        AppUtils.getFormattedString(R.string.pinned_toast, troute.name ?: "")
    }
    override val toastTextRes: Int = R.string.pinned

    override fun createPinJob() =
        PinRequest(troute)

    override val isPinEnabled = false
}
