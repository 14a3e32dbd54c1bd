package com.evdetor.mobile

import com.evdetor.mobile.activity.RWGPSDashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app in its host, Robolectric: the server stand-in on 127.0.0.1, the app's server setting pointed at it,
 * then the launcher activity (RWApp.onCreate runs first). Prints the texts on the screen and saves target/start.png.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = AppHost.startServer()
        try {
            val activity = Robolectric.buildActivity(RWGPSDashActivity::class.java).setup().get()
            AppHost.idle()
            println("== ${activity.javaClass.simpleName} (server ${server.baseUrl()})")
            AppHost.texts(activity.window.decorView).forEach { println(it) }
            // BaseHomeActivity sends a package not named com.evdetor.* (white-label) to the logged-out screen.
            shadowOf(activity).nextStartedActivity?.let { println("then: ${it.component?.className} (launcher finishing: ${activity.isFinishing})") }
            AppHost.screenshot(activity, File("target/start.png"))
        } finally {
            server.stop()
        }
    }
}
