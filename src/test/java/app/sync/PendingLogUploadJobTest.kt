package app.sync

import app.api.ServerRule
import app.logging.AppLogTree
import app.main.RWAppHelper
import com.evdetor.mobile.lib.model.Account
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import timber.log.Timber

/** J87: the day's log file written by AppLogTree goes to POST /upload/logs, under its own dated name. */
@RunWith(RobolectricTestRunner::class)
class PendingLogUploadJobTest {
    @get:Rule val rule = ServerRule()

    @After
    fun uproot() = Timber.uprootAll()

    @Test
    fun uploadsTodaysLog() {
        rule.signIn()
        Timber.plant(AppLogTree(RWAppHelper.instance))
        Timber.tag("Sync").w("sync failed: 503")

        PendingLogUploadJob().doWork()

        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val log = rule.server.store().list("logs").single()
        // Already dated, so no second date prefix.
        assertEquals("$today.log", log.get("filename").asString)
        assertEquals(Account.get().id, log.get("user_id").asString)
    }
}
