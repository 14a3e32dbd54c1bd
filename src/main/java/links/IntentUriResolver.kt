package links

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Finds the link that a launch of the home screen carries for another screen. A push message
 * tapped while the app is in the background starts the launcher with the message's data as
 * extras; a "url" message names its link in "url" (as FCMMessageService reads it in the
 * foreground).
 */
object IntentUriResolver {
    fun resolveUri(context: Context, intent: Intent?): Uri? {
        val extras = intent?.extras ?: return null
        if (extras.getString("type") != "url") return null
        return extras.getString("url")?.takeIf { it.isNotEmpty() }?.let { Uri.parse(it) }
    }
}
