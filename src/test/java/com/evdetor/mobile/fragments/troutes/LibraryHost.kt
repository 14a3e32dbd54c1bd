package com.evdetor.mobile.fragments.troutes

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.widget.RadioGroup
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.activity.RWGPSDashActivity
import com.evdetor.mobile.service.OfflineSyncService
import com.evdetor.mobile.service.RoutesSyncService
import com.evdetor.mobile.service.TripsSyncService
import nl.snp.mobile.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The Library lists bind their sync services; a device creates them and hands over their binders, Robolectric is told.
 * A list also starts its service (startService), which a device delivers to the service's onStartCommand: [runStartedSyncs].
 */
object LibraryHost {
    private val services = mutableMapOf<String, Service>()

    fun bindSyncServices() {
        val app = RuntimeEnvironment.getApplication()
        services.clear()
        for (cls in listOf<Class<out Service>>(TripsSyncService::class.java, RoutesSyncService::class.java, OfflineSyncService::class.java)) {
            val intent = Intent(app, cls)
            val service = Robolectric.buildService(cls, intent).create().get()
            services[cls.name] = service
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, cls), service.onBind(intent))
        }
    }

    /** Delivers the services the app started since the last call to those services, as a device does. */
    fun runStartedSyncs() {
        val host = shadowOf(RuntimeEnvironment.getApplication())
        generateSequence { host.nextStartedService }.toList().forEachIndexed { i, intent ->
            services[intent.component?.className]?.onStartCommand(intent, 0, i + 1)
        }
    }

    /** The launcher's Dash with its Library tab checked, and the Library screen. */
    fun openLibrary(): Pair<RWGPSDashActivity, LibraryFragment> {
        val dash = Robolectric.buildActivity(RWGPSDashActivity::class.java).setup().get()
        dash.findViewById<RadioGroup>(R.id.bottom_navigation).check(R.id.library)
        AppHost.idle()
        return dash to dash.supportFragmentManager.findFragmentById(R.id.fragment_content) as LibraryFragment
    }
}
