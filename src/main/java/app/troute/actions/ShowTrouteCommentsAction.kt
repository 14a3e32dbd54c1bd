/*
 * Opens comments for a troute that is not local, and is unavailable while an experience is active.
 * Inside TrouteShowActivity it sends a view intent for a comments URI; elsewhere it uses the
 * comments page intent.
 */
package app.troute.actions

import android.net.Uri
import kotlin.reflect.KSuspendFunction0
import com.evdetor.mobile.activity.TrouteShowActivity
import com.evdetor.mobile.lib.model.experiences.Experience
import com.evdetor.mobile.lib.model.troutes.Troute
import app.storage.TrouteData
import app.resources2.AppUtils
import actionhost.ActionHost
import nl.snp.mobile.R
import java.util.Locale
import kotlin.reflect.KFunction

class ShowTrouteCommentsAction(host: ActionHost, data: TrouteData) : TrouteAction(host, data.troute) {

    /**
     * This is a getter rather than lazy, so the experience state is checked on every read.
     */
    override val handler: KSuspendFunction0<HandleResult>?
        get() = if(!Experience.active() && !troute.isLocal) this::perform else null
    override val titleRes = R.string.comments
    override val resultCode = R.drawable.ic_trsp_social_comment
    /**
     * Text appears only when comments are loaded and there is at least one, so 3 comments give "3"
     * and zero or null give no text.
     */
    override val titleText: String? = data.comments?.let { comments -> comments.size.takeIf { it > 0 }?.toString() }


    private suspend fun perform(): HandleResult {
        val intent = withHostActivity {
            if(it is TrouteShowActivity)
                AppUtils.newUriViewIntent(buildUri(troute))
            else null
        } ?: TrouteShowActivity.PageIntentBuilder.CommentsPageIntent().buildIntent(troute)

        startActivityForResult(intent)

        return HandleResult.ActiveJobs(this)
    }


    companion object CommentsUriBuilder {
        /**
         * The troute type name is lowercased with Locale.ROOT so the device language cannot change
         * it, and the troute id is sent as parent_id.
         */
        private fun buildUri(troute: Troute): Uri = Uri.Builder()
            .scheme("rwgpsx")
            .authority("evdetor.com")
            .path("app_home_comments")
            .appendQueryParameter("parent_type", troute.type.typeName.lowercase(Locale.ROOT))
            .appendQueryParameter("parent_id", troute.id?.value)
            .build()
    }


}
