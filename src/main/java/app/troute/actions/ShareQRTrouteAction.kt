/*
 * Shows a QR code screen for a troute's share URL when the troute is not local and no experience
 * is active. performShareQR fills a send intent only to collect extras. It then passes those
 * extras to a FragmentHostActivity that hosts ShareQrFragment with a dark theme, and starts it for
 * a result.
 */
package app.troute.actions

import android.content.Intent
import actionhost.ActionHost
import app.resources2.AppUtils
import com.evdetor.mobile.actions.Action
import com.evdetor.mobile.activity.FragmentHostActivity
import com.evdetor.mobile.fragments.ShareQrFragment
import com.evdetor.mobile.lib.model.troutes.Troute
import kotlin.reflect.KSuspendFunction0
import nl.snp.mobile.R

class ShareQRTrouteAction(host: ActionHost, troute: Troute): TrouteAction(host, troute) {
    override val titleRes: Int
        get() = R.string.showShortcut

    override val resultCode: Int
        get() = R.drawable.ic_qrcode_scan_24dp

    private val actionLazy: KSuspendFunction0<Action.HandleResult>? by lazy {
        when(isExperienceActive || troute.isLocal) {
            true -> null
            false -> ::performShareQR
        }
    }

    override val handler get() = actionLazy

    private suspend fun performShareQR(): Action.HandleResult {
        // This intent is never started; only its extras bundle is used, carrying the URL under
        // both EXTRA_TEXT and the fragment's URI key, along with the title.
        val intent = AppUtils.newActionIntent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, troute.shareURL)
        intent.putExtra("ShareQRFragment.URI", troute.shareURL)
        intent.putExtra("ShareQRFragment.TITLE", troute.name)

        val intentActivity = FragmentHostActivity.createIntent(ShareQrFragment::class.java, intent.extras)
            .putExtra("com.evdetor.mobile.activity.EXTRA_THEME", R.style.Theme_MatWithGps_Dark_NoActionBar)
        startActivityForResult(intentActivity)

        return Action.HandleResult.ActiveJobs(this)
    }
}
