package app.sync

import app.api.ServerRule
import com.evdetor.mobile.activity.RWGPSDashActivity
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.receivers.FCMMessageService
import com.google.firebase.messaging.RemoteMessage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** J87: a "util/logs" push to the running app uploads the day's log file it keeps (POST /upload/logs), under its own
 *  dated name. */
@RunWith(RobolectricTestRunner::class)
class PendingLogUploadJobTest {
    @get:Rule val rule = ServerRule()

    @Test
    fun logsPushUploadsTodaysLog() {
        rule.signIn()
        Robolectric.buildActivity(RWGPSDashActivity::class.java).setup()

        Robolectric.setupService(FCMMessageService::class.java).onMessageReceived(RemoteMessage(mapOf("type" to "util", "action" to "logs")))
        rule.waitUntil { rule.server.store().list("logs").isNotEmpty() }

        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val log = rule.server.store().list("logs").single()
        // Already dated, so no second date prefix.
        assertEquals("$today.log", log.get("filename").asString)
        assertEquals(Account.get().id, log.get("user_id").asString)
    }
}
