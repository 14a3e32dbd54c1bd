/*
 * Builds a support email subject tagged with the platform and user id, then starts a SENDTO intent
 * carrying it in the mailto URI and the subject extra.
 */
package app.actions.misc

import android.app.Activity
import android.content.Intent
import android.net.Uri
import app.resources2.AppUtils
import com.evdetor.mobile.lib.model.Account

class SupportEmailSender(private val subject: String) {
    fun sendEmail(activity: Activity) {
        val subjectBuilder = StringBuilder(subject)
        subjectBuilder.append(" (Android")

        val userId = Account.get().id
        // An id of "-1" adds no user id, so subject "Help" gives "Help (Android)", while id "42"
        // gives "Help (Android, User ID: 42)".
        if (userId != "-1") {
            subjectBuilder.append(", User ID: ")
            subjectBuilder.append(userId)
        }

        subjectBuilder.append(")")
        val fullSubject = subjectBuilder.toString()

        val mailIntent =
            AppUtils.newActionIntent("android.intent.action.SENDTO")
                .setData(Uri.parse("mailto:info@mail.example?subject="+Uri.encode(fullSubject)))
                .putExtra(Intent.EXTRA_EMAIL, "info@mail.example")
                .putExtra(Intent.EXTRA_SUBJECT, fullSubject)
        activity.startActivity(mailIntent)
    }
}
