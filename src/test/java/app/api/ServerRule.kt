package app.api

import android.os.Looper
import app.main.RWAppHelper
import app.resources2.AppUtils
import app.resources2.ResourceIds
import appserver.AppServer
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Starts the server stand-in, points the app at it (pref_server_key = custom), and stops it after the test. */
class ServerRule : ExternalResource() {
    val server = AppServer()

    override fun before() {
        val base = server.start()
        val ctx = RWAppHelper.instance
        AppUtils.writeStringPref(ctx, ctx.getString(ResourceIds.pref_server_key), "custom")
        AppUtils.writeStringPref(ctx, ctx.getString(ResourceIds.pref_custom_server_key), base)
        // A device creates the manifest's providers as the app starts, Robolectric on first use: the Facebook
        // SDK, which the log-in screens and log-out need, starts in its provider.
        ctx.contentResolver.acquireContentProviderClient(ctx.packageName + ".FacebookInitProvider")?.close()
    }

    override fun after() {
        server.stop()
    }

    /** Runs the main looper until [done] holds: server calls run on the job threads and answer on the main one. */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
