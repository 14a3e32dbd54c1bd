package com.evdetor.mobile.fragments.troutes

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import com.evdetor.mobile.service.OfflineSyncService
import com.evdetor.mobile.service.RoutesSyncService
import com.evdetor.mobile.service.TripsSyncService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Library lists bind their sync services; a device creates them and hands over their binders, Robolectric is told. */
object LibraryHost {
    fun bindSyncServices() {
        val app = RuntimeEnvironment.getApplication()
        for (cls in listOf<Class<out Service>>(TripsSyncService::class.java, RoutesSyncService::class.java, OfflineSyncService::class.java)) {
            val intent = Intent(app, cls)
            val service = Robolectric.buildService(cls, intent).create().get()
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, cls), service.onBind(intent))
        }
    }
}
