/*
 * Offers one troute for offline download by handing it to a DownloadTroutesAction built with a
 * one-element list, optionally prompting first. The action exposes no handler when that delegate
 * has none or the troute is already marked for download.
 */
package app.troute.actions

import actionhost.ActionHost
import app.resources2.AppUtils
import com.evdetor.mobile.lib.model.troutes.Troute
import nl.snp.mobile.R

class DownloadTrouteAction(host: ActionHost, troute: Troute, assumeDownload: Boolean, private val promptBeforeDownload: Boolean = false) : TrouteAction(host, troute) {
    override val titleRes = R.string.download_for_offline
    override val resultCode = R.drawable.ic_trsp_menu_download

    /**
     * With assumeDownload, the delegate's snackbar names this troute; otherwise a null message
     * means no snackbar is shown.
     */
    private val subtitle = if (assumeDownload) AppUtils.getFormattedString(R.string.downloading_item, troute.name) else null
    private val downloadAction = DownloadTroutesAction(host, listOf(troute), subtitle)

    private suspend fun perform(): HandleResult {
        if (promptBeforeDownload) {
            val title = AppUtils.getString(R.string.download_q)
            val message = AppUtils.getFormattedString(R.string.prompt_download_message, troute.name)
            val yes = AppUtils.getString(R.string.download)
            val no = AppUtils.getString(R.string.view)
            showConfirmDialog(title, message, yes, no)
        }
        return downloadAction.handle()
    }

    /**
     * This is evaluated only once, on first handler access, so later changes to the delegate or to
     * the marked state are not reflected.
     */
    private val lazyPerform by lazy {
        when {
            !downloadAction.hasHandler() -> null
            isMarkedForDownload -> null
            else -> ::perform
        }
    }
    override val handler get() = lazyPerform
}
