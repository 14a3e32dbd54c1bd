package com.evdetor.mobile

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.TextView
import app.resources2.AppUtils
import appserver.AppServer
import com.evdetor.mobile.activity.RWGPSDashActivity
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Test host helpers: the server stand-in, the app pointed at it through its own server setting, screen texts. */
object AppHost {
    fun startServer(server: AppServer = AppServer()): AppServer {
        val url = server.start()
        val app = RuntimeEnvironment.getApplication()
        AppUtils.writeStringPref(app, app.getString(R.string.pref_server_key), "custom")
        AppUtils.writeStringPref(app, app.getString(R.string.pref_custom_server_key), url)
        return server
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds: jobs run on their own threads and answer on the main one. */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
            Thread.sleep(10)
        }
    }

    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Taps what shows [text] under [root] as a finger would: the nearest clickable view holding that text. */
    fun tap(root: View, text: String) {
        fun find(v: View): TextView? = when (v) {
            is TextView -> v.takeIf { it.text?.toString() == text && it.isShown }
            is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        var v: View = find(root) ?: error("nothing shows \"$text\": ${texts(root)}")
        while (!v.isClickable && v.parent is View) v = v.parent as View
        v.performClick()
    }

    /** Launcher › More tab › the row showing [title]: the screen that row starts, built from its intent. */
    fun <T : Activity> openMoreRow(title: Int, screen: Class<T>): T {
        val dash = Robolectric.buildActivity(RWGPSDashActivity::class.java).setup().get()
        dash.findViewById<RadioGroup>(R.id.bottom_navigation).check(R.id.more)
        idle()
        tap(dash.findViewById(R.id.menu_items), dash.getString(title))
        val started = shadowOf(dash).nextStartedActivity
        assertEquals(screen.name, dash.packageManager.resolveActivity(started, 0)?.activityInfo?.name)
        return Robolectric.buildActivity(screen, started).setup().get()
    }

    fun screenshot(activity: Activity, file: File) {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
