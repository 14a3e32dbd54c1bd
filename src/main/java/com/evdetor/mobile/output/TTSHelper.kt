/*
 * Reference-counted singleton that turns speech events into TextToSpeech earcons and spoken text,
 * playing one event at a time while holding transient audio focus. subscribe and unsubscribe
 * create and shut down the single instance under a lock. Events reach speakEvent through the
 * request handler and wait in a short queue. processQueue starts the next event only when no
 * utterance ids are pending; completion callbacks and a one-second earcon fallback remove those
 * ids and drain the queue. Focus is released two seconds after the last id finishes, unless new
 * playback starts, and mute and earcon-set preferences are applied live.
 */
package com.evdetor.mobile.output

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import app.resources2.AppUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.core.async.AsyncRequestHandler
import com.evdetor.mobile.lib.output.SpeechEventJob
import com.evdetor.mobile.lib.output.SpeechTone
import com.evdetor.mobile.lib.util.postDelayedAction
import logging.Logger2
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicInteger
import nl.snp.mobile.R

class TTSHelper private constructor(private val context: Context) : SharedPreferences.OnSharedPreferenceChangeListener, TextToSpeech.OnInitListener, AudioManager.OnAudioFocusChangeListener {

    companion object {
        private var instance: TTSHelper? = null
        private val lock = Object()
        private var subscriberCount = 0

        fun subscribe(context: Context) {
            synchronized(lock) {
                Logger2.debug("${context::class.simpleName} subscribed")
                // An instance is built only when none exists, but the count rises on every call,
                // so each subscribe needs a matching unsubscribe.
                if(subscriberCount == 0 && instance == null) {
                    Logger2.debug("creating singleton")
                    instance = TTSHelper(context)
                }

                subscriberCount++
            }
        }

        fun unsubscribe(context: Context) {
            synchronized(lock) {
                Logger2.debug("${context::class.simpleName} unsubscribed")
                // Shutdown runs only when the count reaches exactly zero.
                subscriberCount--
                if(subscriberCount == 0) {
                    val helper = instance
                    if(helper != null) {
                        Logger2.debug("shutting down")
                        helper.shutdown()
                        instance = null
                    }
                }
            }
        }

        /**
         * Both earcons and speech use these params, so they play on the music stream, the same
         * stream processQueue asks focus for.
         */
        private val earconParams = Bundle().apply {
            putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC)
        }

        private val toneResIds = listOf(
            R.raw.klax,
            R.raw.orig_n_complete,
            R.raw.orig_n_gen,
            R.raw.orig_n_interval,
            R.raw.orig_n_left,
            R.raw.orig_n_off,
            R.raw.orig_n_on,
            R.raw.orig_n_right,
            R.raw.hybr_n_complete,
            R.raw.hybr_n_gen,
            R.raw.hybr_n_interval,
            R.raw.hybr_n_left,
            R.raw.hybr_n_off,
            R.raw.hybr_n_on,
            R.raw.hybr_n_right,
            R.raw.chim_n_complete,
            R.raw.chim_n_gen,
            R.raw.chim_n_interval,
            R.raw.chim_n_left,
            R.raw.chim_n_off,
            R.raw.chim_n_on,
            R.raw.chim_n_right
        )
    }

    // Mute state
    private var muted: Boolean = false
    // TTS states
    private var initialized = false
    /**
     * Set by registerEarcons; onSharedPreferenceChanged compares against it so earcons are
     * reloaded only when the prefix really changes.
     */
    private var ecPrefix: String? = null
    // Playback states
    private val tts: TextToSpeech = TextToSpeech(context, this)
    private val audioManager: AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Delivers playback callbacks on the main thread and carries the delayed RELEASE_FOCUS
     * message.
     */
    private val focusHandler = FocusReleaseHandler(WeakReference(this))
    /**
     * Ids handed to the engine and not yet finished; while it is non-empty, processQueue starts
     * nothing new.
     */
    private val pendingUtterances = LinkedHashSet<String>()

    /**
     * Holds at most three events, because speakEvent drops the oldest before adding a fourth.
     */
    private val eventQueue = mutableListOf<SpeechEventJob>()

    /**
     * onDone and onError are posted to the main looper so queue state changes on one thread;
     * onStart only removes a handler message, so it runs on the callback thread.
     */
    private val utteranceListener = object : UtteranceProgressListener() {
        override fun onDone(utteranceId: String) {
            focusHandler.post { onPlaybackFinished(utteranceId) }
        }

        override fun onError(utteranceId: String) {
            focusHandler.post { onPlaybackFinished(utteranceId) }
        }

        override fun onStart(utteranceId: String) {
            onPlaybackStarted(utteranceId)
        }
    }

    /**
     * Its onRequestOk is the entry point for events registered under the speech-event action.
     */
    private val dataSync = object : AsyncRequestHandler() {
        fun onRequestOk(event: SpeechEventJob) { speakEvent(event) }
    }

    /**
     * The engine is created during field initialisation, so onInit can arrive later; until then
     * speakEvent drops every event.
     */
    init {
        val prefs = context.getSharedPreferences("com.evdetor.mobile", Context.MODE_PRIVATE)

        applyMuteSetting(prefs)

        prefs.registerOnSharedPreferenceChangeListener(this)

        dataSync.register("com.evdetor.mobile.output.SPEECH_EVENT")

        tts.setOnUtteranceProgressListener(utteranceListener)
    }

    private val utteranceCounter = AtomicInteger()

    /**
     * Checks run in order: engine ready, something to play, not muted. Any failure drops the event
     * rather than queuing it.
     */
    private fun speakEvent(event: SpeechEventJob) {
        Logger2.debug("speakEvent: tone: ${event.getTone().name}, speech: '%s' ", event.getSequence())

        if(!initialized) {
            Logger2.warn("  tts not initialized, bailing")
            return
        }

        if(!event.hasSequenceText() && !event.hasTone()) {
            Logger2.warn("  no tone or speech, bailing")
            return
        }

        if(muted) {
            Logger2.debug("  muted, bailing")
            return
        }

        // With queue [A, B, C] and new event D, A is removed and the queue becomes [B, C, D].
        if(eventQueue.size > 2) {
            Logger2.warn("Queue size ${eventQueue.size} > 2, dropping oldest queued item")
            eventQueue.removeAt(0)
        }

        eventQueue.add(event)
        processQueue()
    }

    /**
     * Called after a successful init and again whenever the earcon prefix changes.
     */
    private fun registerEarcons() {
        ecPrefix = AppUtils.readStringPrefApp("ec_prefix", context.getString(R.string.pref_ec_prefix_default))

        val packageName = RWApp.getApp().packageName
        for(tone in SpeechTone.values()) {
            try {
                // Earcon sounds are looked up by resource name, optionally prefixed by the selected earcon set
                val resourceName = if (tone.prepend) "${ecPrefix}_${tone.resId}" else tone.resId
                // Looked up by field name on R.raw. A missing field throws, which skips
                // only that tone.
                val toneResourceId = R.raw::class.java.getDeclaredField(resourceName).getInt(null)
                // addEarcon reports failure with a negative result; the failure is logged to
                // Crashlytics and the remaining tones are still registered.
                if(tts.addEarcon(tone.cons, packageName, toneResourceId) < 0) {
                    FirebaseCrashlytics.getInstance().recordException(Exception("Earcon ${tone.cons} could not be loaded"))
                }
            } catch(e: Exception) {
            }
        }
    }

    /**
     * Muting stops the engine and drops both pending ids and queued events, so nothing already
     * waiting is spoken afterwards.
     */
    private fun applyMuteSetting(prefs: SharedPreferences) {
        muted = prefs.getBoolean("com.evdetor.mobile.settings.MUTE", false)

        if(muted) {
            stopAndClear()
        }
    }

    /**
     * A single counter serves both prefixes, giving unique ids such as earcon0 followed by
     * speech1.
     */
    private fun nextUtteranceId(prefix: String): String {
        val utteranceId = "$prefix${utteranceCounter.getAndIncrement()}"
        pendingUtterances.add(utteranceId)
        return utteranceId
    }

    /**
     * An empty tone plays nothing, but its id is already pending; the one-second fallback in
     * processQueue removes it.
     */
    private fun playEarcon(id: String, tone: String, tts: TextToSpeech) {
        val toneTrimmed = if (tone.isNotEmpty()) tone else null
        if (toneTrimmed != null) {
            tts.playEarcon(toneTrimmed, TextToSpeech.QUEUE_ADD, earconParams, id)
        }
    }

    /**
     * QUEUE_ADD places the speech after an earcon queued for the same event.
     */
    private fun speakText(id: String, sequence: CharSequence, tts: TextToSpeech) {
        tts.speak(sequence, TextToSpeech.QUEUE_ADD, earconParams, id)
    }

    /**
     * The removed check stops a second finish for the same id from rescheduling release. If onDone
     * clears earcon0, the later fallback call gets false here and only retries the queue.
     */
    private fun onPlaybackFinished(id: String) {
        Logger2.debug("playbackFinished: $id")
        val removed = pendingUtterances.remove(id)
        if(pendingUtterances.isEmpty() && removed) {
            scheduleFocusRelease(2000)
        }

        processQueue()
    }

    private fun onPlaybackStarted(id: String) {
        Logger2.debug("playbackStarted: $id")

        cancelFocusRelease()
    }

    /**
     * Starts at most one event per call; the next starts from onPlaybackFinished once every
     * pending id has cleared.
     */
    private fun processQueue() {
        if(pendingUtterances.isNotEmpty()) {
            Logger2.debug("processQueue: Audio currently playing, skipping")
            return
        }

        if(eventQueue.isEmpty()) {
            Logger2.debug("processQueue: No events to process")
            return
        }

        Logger2.debug("processQueue: size ${eventQueue.size}")

        val event = eventQueue.removeAt(0)
        // A release scheduled for the previous event is cancelled so focus is not dropped
        // mid-playback.
        cancelFocusRelease()
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)

        if(event.hasTone()) {
            val id = nextUtteranceId("earcon")
            Logger2.debug("Queueing earcon ${event.getTone().cons} with id $id")
            playEarcon(id, event.getTone().cons, tts)
            // This clears the earcon id after one second whether or not the engine reports
            // completion.
            focusHandler.postDelayedAction(1000L) { onPlaybackFinished(id) }
        }

        if(event.hasSequenceText()) {
            val sequence = event.getSequence()
            // An event can claim text yet return null; then only its earcon, if any, is queued.
            if(sequence != null) {
                val id = nextUtteranceId("speech")
                Logger2.debug("Queueing speech ${event.getSequence()} with id $id")
                speakText(id, sequence, tts)
            }
        }
    }

    /**
     * Preferences are unregistered through the application context, using the same file name that
     * init registered on.
     */
    private fun shutdown() {
        Logger2.debug("shutdown")

        val context = RWApp.getApp()
        context
            .getSharedPreferences("com.evdetor.mobile", Context.MODE_PRIVATE)
            .unregisterOnSharedPreferenceChangeListener(this)

        dataSync.unRegister()

        try {
            tts.shutdown()
        } catch (ignore: IllegalArgumentException) {
            ignore.printStackTrace()
        }

        audioManager.abandonAudioFocus(this)
    }

    /**
     * tts.stop is skipped before init, because applyMuteSetting can run from init before the
     * engine is ready.
     */
    private fun stopAndClear() {
        if(initialized) {
            tts.stop()
        }

        pendingUtterances.clear()
        eventQueue.clear()
    }

    /**
     * Any earlier release is cancelled first, so at most one RELEASE_FOCUS message is waiting and
     * each call restarts the delay.
     */
    private fun scheduleFocusRelease(delay: Long) {
        cancelFocusRelease()
        focusHandler.sendEmptyMessageDelayed(FocusReleaseHandler.RELEASE_FOCUS, delay)
    }

    private fun cancelFocusRelease() {
        focusHandler.removeMessages(FocusReleaseHandler.RELEASE_FOCUS)
    }

    /**
     * Earcons are registered only on success; on failure, initialized stays false and every event
     * is dropped.
     */
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            initialized = true
            registerEarcons()
        } else {
            initialized = false
        }
    }

    /**
     * A prefix change reloads the earcons and enqueues a Left tone with no text.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        if(key == "com.evdetor.mobile.settings.MUTE") {
            applyMuteSetting(sharedPreferences)
        } else if(key == "ec_prefix") {
            val newEcPrefix = AppUtils.readStringPrefApp("ec_prefix", context.getString(R.string.pref_ec_prefix_default))

            if(newEcPrefix != ecPrefix) {
                registerEarcons()

                SpeechEventJob.enqueue(SpeechTone.Left, null)
            }
        }
    }

    /**
     * Focus changes are ignored, so playback continues whether focus is lost or regained.
     */
    override fun onAudioFocusChange(event: Int) { }

    /**
     * Holds the helper weakly so a delayed message cannot keep a shut-down helper alive. Runs on
     * the main Looper, where speech events are delivered.
     */
    class FocusReleaseHandler(private val ttsHelperWeakReference: WeakReference<TTSHelper>) : Handler(Looper.getMainLooper()) {
        /**
         * Does nothing if the helper has been collected or the message is not RELEASE_FOCUS.
         */
        override fun handleMessage(msg: Message) {
            val ttsHelper = ttsHelperWeakReference.get()
            if(ttsHelper != null && msg.what == RELEASE_FOCUS) {
                ttsHelper.audioManager.abandonAudioFocus(ttsHelper)
            }
        }

        companion object {
            const val RELEASE_FOCUS = 2;
        }
    }

}
