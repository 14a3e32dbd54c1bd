package app.tile

import android.os.Looper
import app.resources2.AppUtils
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * J75: RWApp.onCreate asks MapInitializer to load the Mapbox style pack 1.5 s after start. The offline manager here
 * answers with an error, so the pack is not marked loaded (a later start tries again).
 */
@RunWith(RobolectricTestRunner::class)
class MapInitializerTest {
    @Test
    fun stylePackLoadAnsweredWithAnErrorIsTriedAgainLater() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))

        assertFalse(AppUtils.getBooleanPref("DidInitializeMapsmbgl", false))
    }
}
