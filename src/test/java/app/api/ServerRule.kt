package app.api

import api.PasswordLoginRequest
import app.main.RWAppHelper
import appserver.AppServer
import appserver.Store
import com.evdetor.mobile.AppHost
import org.junit.Assert.assertNull
import org.junit.rules.ExternalResource

/** Starts the server stand-in, points the app at it (pref_server_key = custom), and stops it after the test. */
class ServerRule : ExternalResource() {
    val server = AppServer()

    override fun before() {
        AppHost.startServer(server)
        val ctx = RWAppHelper.instance
        // A device creates the manifest's providers as the app starts, Robolectric on first use: the Facebook
        // SDK, which the log-in screens and log-out need, starts in its provider.
        ctx.contentResolver.acquireContentProviderClient(ctx.packageName + ".FacebookInitProvider")?.close()
    }

    override fun after() {
        server.stop()
    }

    /** Signs Ann up on the server and logs her in through the app's password log-in. */
    fun signIn(): Store.User {
        val ann = server.store().signUp("ann@example.org", "secret12", "Ann")
        assertNull(PasswordLoginRequest("ann@example.org", "secret12").apply { doWork() }.error)
        return ann
    }

    /** Runs the main looper until [done] holds: server calls run on the job threads and answer on the main one. */
    fun waitUntil(done: () -> Boolean) = AppHost.waitUntil(done)
}
