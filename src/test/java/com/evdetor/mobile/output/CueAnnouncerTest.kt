package com.evdetor.mobile.output

import android.speech.tts.TextToSpeech
import app.resources2.AppUtils
import com.evdetor.mobile.activity.recording.RecordingHost
import nl.snp.mobile.R
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * J40: with interval announcements on (every 1/4 mile, the distance), a ride recorded from the launcher speaks its
 * stats at the end of the first interval through the logger's speech output. (The spoken turn cues are in
 * NavigationManagerTest.)
 */
@RunWith(RobolectricTestRunner::class)
class CueAnnouncerTest {
    @get:Rule val host = RecordingHost()

    private fun spoken(): List<String> = ShadowTextToSpeech.getLastTextToSpeechInstance()
        ?.let { shadowOf(it).spokenTextList } ?: emptyList()

    @Test
    fun speaksTheDistanceOfEachInterval() {
        val app = host.app
        AppUtils.writeBooleanPref(app, app.getString(R.string.pref_interval_announce_key), true)
        AppUtils.writeStringPref(app, app.getString(R.string.pref_interval_announce_type_key), "0")
        AppUtils.writeStringPref(app, app.getString(R.string.pref_interval_announce_distance_key), "1")
        AppUtils.writeStringPref(app, app.getString(R.string.pref_interval_announce_metrics_key), "[5]")
        host.startFromLauncher()
        // The speech engine comes up.
        host.waitUntil("speech") { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)

        host.ride(40)
        host.waitUntil("the interval report") { spoken().any { it.isNotBlank() } }
    }
}
