package app.sync

import app.api.AuthTokenRequest
import app.api.CreateAccountRequest
import app.logging.AppLogTree
import app.main.RWAppHelper
import app.resources2.AppUtils
import app.resources2.ResourceIds
import appserver.AppServer
import com.evdetor.mobile.lib.model.Account
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import timber.log.Timber

/** J87: the day's log file written by AppLogTree goes to POST /upload/logs, under its own dated name. */
@RunWith(RobolectricTestRunner::class)
@Config(application = RWAppHelper::class)
class PendingLogUploadJobTest {
    private val server = AppServer()

    @Before
    fun signUp() {
        val base = server.start()
        val ctx = RWAppHelper.instance
        AppUtils.writeStringPref(ctx, ctx.getString(ResourceIds.pref_server_key), "custom")
        AppUtils.writeStringPref(ctx, ctx.getString(ResourceIds.pref_custom_server_key), base)
        val create = CreateAccountRequest("Ann", "secret12", "ann@example.org", true)
        create.doWork()
        AuthTokenRequest(create.authToken).doWork()
    }

    @After
    fun stop() {
        Timber.uprootAll()
        server.stop()
    }

    @Test
    fun uploadsTodaysLog() {
        Timber.plant(AppLogTree(RWAppHelper.instance))
        Timber.tag("Sync").w("sync failed: 503")

        PendingLogUploadJob().doWork()

        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val log = server.store().list("logs").single()
        // Already dated, so no second date prefix.
        assertEquals("$today.log", log.get("filename").asString)
        assertEquals(Account.get().id, log.get("user_id").asString)
    }
}
