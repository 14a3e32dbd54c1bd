/*
 * Records objects whose code raised a caught throwable once enable has been called. When automatic
 * app event logging is on, it also passes the throwable to the SDK's exception analyzer and saves
 * it as crash-shield instrument data.
 */
package app.crash2

import android.os.Handler
import android.os.Looper
import com.facebook.internal.instrument.ExceptionAnalyzer
import com.facebook.internal.instrument.InstrumentData
import com.facebook.FacebookSdk
import java.util.Collections
import java.util.WeakHashMap

object ErrorGuard {
    private var enabled = false
    /**
     * Backed by a WeakHashMap, so being in this set does not keep an object alive, and isShielded
     * stops reporting it after collection.
     */
    private val shieldedObjects = Collections.newSetFromMap(WeakHashMap<Any, Boolean>())

    @JvmStatic
    fun shield(e: Throwable?, o: Any) {
        // Until enable sets this flag, shield records and reports nothing; no shown code clears it
        // again.
        if (enabled) {
            shieldedObjects.add(o)
            if (FacebookSdk.getAutoLogAppEventsEnabled()) {
                ExceptionAnalyzer.execute(e)
                InstrumentData.Builder.build(e, InstrumentData.Type.CrashShield).save()
            }
            rethrowOnMainThread(e)
        }
    }

    // Crashes on the main thread so the error surfaces while shielding is enabled.
    @JvmStatic
    fun rethrowOnMainThread(e: Throwable?) {
        if (isShieldEnabled()) {
            Handler(Looper.getMainLooper()).post(object : Runnable {
                override fun run() {
                    throw RuntimeException(e)
                }
            })
        }
    }

    @JvmStatic
    fun enable() {
        enabled = true
    }

    @JvmStatic
    fun isShieldEnabled(): Boolean = false

    @JvmStatic
    fun isShielded(o: Any): Boolean = shieldedObjects.contains(o)
}
