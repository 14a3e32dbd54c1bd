/*
 * Uses an OfflineManager, built from the app's default resource options, to download the Mapbox
 * streets style pack once after a delay. The flag's key is built in markInitialized from a type
 * suffix, so the read in initialize and the write must agree on it.
 */
package app.tile

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.resources2.AppUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.mapbox.maps.MapInitOptions
import com.mapbox.maps.OfflineManager
import com.mapbox.maps.StylePackLoadOptions
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.lib.util.postDelayedAction

/**
 * Loads the default Mapbox style pack once, shortly after start-up, and records success in the
 * preferences so it is not repeated.
 */
class MapInitializer {
    companion object {
        fun initialize(context: Context) {
            // Example: markInitialized("mbgl") writes "DidInitializeMaps" + "mbgl" =
            // "DidInitializeMapsmbgl", the key read here, so a successful load stops later calls.
            // The work is also skipped whenever RWApp.isInitialized() returns true.
            if (!AppUtils.getBooleanPref("DidInitializeMapsmbgl", false) &&
                !RWApp.isInitialized()
            ) {
                Handler(Looper.getMainLooper()).postDelayedAction(1500) {
                    try {
                        val mbgl =
                            OfflineManager(
                                MapInitOptions.Companion.getDefaultResourceOptions(
                                    RWApp.getApp()
                                )
                            )
                        mbgl.loadStylePack(
                            "mapbox://styles/mapbox/streets-v11",
                            StylePackLoadOptions.Builder()
                                .acceptExpired(true)
                                .build()
                        ) { expected ->
                            if (expected.isValue) {
                                markInitialized("mbgl")
                            }
                        }
                    } catch (e: Exception) {
                        // Only exceptions thrown while building the manager or starting the load
                        // land here; the load's outcome arrives through the callback.
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                }
            }
        }

        private fun markInitialized(mapType: String) {
            AppUtils.writeBooleanPref(RWApp.getApp(), "DidInitializeMaps$mapType", true)
        }
    }
}
