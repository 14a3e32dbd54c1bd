package app.api

import api.PasswordLoginRequest
import app.main.RWAppHelper
import appserver.AppServer
import appserver.Store
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.lib.model.experiences.Experience
import com.google.gson.JsonObject
import java.net.URL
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

    /** An experience on the server, downloaded while it ran: its package's manifest is the server's answer of that day. */
    fun downloadExperience(name: String): JsonObject {
        val exp = server.store().add("experiences", JsonObject().apply {
            addProperty("name", name)
            addProperty("club_id", "1")
            addProperty("active", true)
            add("package", JsonObject().apply { addProperty("id", "9") })
        }, 0)
        val id = exp.get("id").asString
        val manifest = Experience.makeStorageLocation(id).resolve("experiences/$id/details.json")
        manifest.parentFile!!.mkdirs()
        manifest.writeText(URL(server.baseUrl() + "/experiences/$id.json").readText())
        return exp
    }

    /** Runs the main looper until [done] holds: server calls run on the job threads and answer on the main one. */
    fun waitUntil(done: () -> Boolean) = AppHost.waitUntil(done)
}
