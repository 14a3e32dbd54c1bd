package app.main

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.resources2.AppUtils

/**
 * Finds the app's own screen for a link: a link on the server's site (or already an app link,
 * rwgps://app/...) is turned into the app link with the same path, and the activity of this
 * package whose manifest filter takes it is picked, other than the asking one.
 */
class LinkRouter private constructor(private val context: Context) {
    /**
     * Null when the link is not one of the app's, or only the asking activity takes it.
     */
    fun intentFor(uri: Uri, action: String, callerClassName: String?): Intent? {
        val appUri = when {
            uri.scheme == "rwgps" -> uri
            uri.host != null && uri.host == AppUtils.getServerAddress().host ->
                uri.buildUpon().scheme("rwgps").authority("app").build()
            else -> return null
        }
        val intent = Intent(action, appUri).setPackage(context.packageName)
        val activity = context.packageManager.queryIntentActivities(intent, 0)
            .map { it.activityInfo }
            .firstOrNull { it.name != callerClassName } ?: return null
        return intent.setClassName(activity.packageName, activity.name)
    }

    companion object {
        private var router: LinkRouter? = null

        @JvmStatic
        fun instance(): LinkRouter = router ?: LinkRouter(RWAppHelper.instance).also { router = it }
    }
}
