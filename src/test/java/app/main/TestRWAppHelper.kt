package app.main

import com.evdetor.mobile.lib.jobs.net.HttpClients
import com.squareup.picasso.Picasso

/**
 * The app as tests start it. A real process runs RWAppHelper.onCreate once: it sets Picasso's singleton and
 * HttpClients keeps one disk cache and its clients for the process. Robolectric makes a new app for each test in the
 * same class loader, so those are cleared first; then the app's own onCreate runs.
 */
class TestRWAppHelper : RWAppHelper() {
    override fun onCreate() {
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        HttpClients::class.java.getDeclaredField("cache").apply { isAccessible = true }.set(null, null)
        val clients = HttpClients::class.java.getDeclaredField("clientsByNetwork\$delegate").apply { isAccessible = true }
        (((clients.get(null) as Lazy<*>).value) as MutableMap<*, *>).clear()
        super.onCreate()
    }
}
