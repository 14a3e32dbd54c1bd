/*
 * Turns navigation updates into tones and spoken cues. A handler registered in the constructor
 * receives NavDataJob results and passes their NavData to handleEvent. handleEvent makes
 * off-course and on-course announcements and, for an active cue state, picks a tone and text and
 * hands them to speak. Five preference flags, loaded at construction and reloaded on any change,
 * gate each kind of output. lastNavData keeps the last announced cue so that a ReAnnounce event
 * can repeat it.
 */
package com.evdetor.mobile.output;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;

import com.evdetor.mobile.core.async.AsyncRequestHandler;
import com.evdetor.mobile.core.model.RWConvert;
import com.evdetor.mobile.lib.jobs.events.RWNavEngineEvent;
import com.evdetor.mobile.lib.model.tracks.Cue;
import com.evdetor.mobile.lib.nav.NavData;
import com.evdetor.mobile.lib.output.SpeechEventJob;
import com.evdetor.mobile.lib.output.SpeechTone;

import nav.cues.CueAssets;
import app.jobs2.NavDataJob;
import app.jobs2.NoopJob;
import app.lifecycle.Shutdownable;
import logging.Logger2;

import nl.snp.mobile.R;

public class CueAnnouncer implements SharedPreferences.OnSharedPreferenceChangeListener, Shutdownable {

    private Context context;
    /**
     * Records whether an off-course alert was last given; it is updated only while off-course
     * alerts are enabled.
     */
    private boolean offCourse = false;
    /**
     * NavData of the last announced cue; a ReAnnounce event replays it and a NoopJob clears it.
     */
    private NavData lastNavData;
    private PowerManager.WakeLock wakeLock;

    private boolean warningEnabled;
    private boolean handlebarEnabled;
    private boolean handlebarWakeEnabled;
    private boolean speechEnabled;
    private boolean offCourseEnabled;

    public CueAnnouncer(Context context) {
        this.context = context;
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // Acquiring this lock turns the screen on bright; speak acquires it with a 15 s timeout,
        // so it releases on its own.
        this.wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "com.evdetor.mobile:CueAnnouncer.Screen");
        // eventListener is set by a field initializer, so it already exists when the constructor
        // body registers it here.
        this.eventListener.register("com.evdetor.mobile.lib.metrics.NAV_AND_STATS");

        SharedPreferences prefs = context.getSharedPreferences("com.evdetor.mobile", Context.MODE_PRIVATE);
        loadPreferences(prefs);
        // The flags are read once before the listener is registered, so they are valid even if no
        // change ever fires.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    private AsyncRequestHandler eventListener = new AsyncRequestHandler() {

        public void onRequestOk(NavDataJob job) {
            CueAnnouncer.this.handleEvent(job.getNavData());
        }

        // Repeats the last cue announcement; nothing happens if no cue has been announced since
        // lastNavData was last cleared.
        public void onRequestOk(RWNavEngineEvent event) {
            if(event.navEvent == RWNavEngineEvent.NavEngineEvent.ReAnnounce) {
                if(lastNavData != null) {
                    CueAnnouncer.this.handleEvent(lastNavData);
                }
            }
        }

        public void onRequestOk(NoopJob job) {
            lastNavData = null;
        }

    };

    private void loadPreferences(SharedPreferences prefs) {
        warningEnabled = prefs.getBoolean(context.getString(R.string.pref_nav_warning_key), context.getResources().getBoolean(R.bool.pref_nav_warning_default));
        handlebarEnabled = prefs.getBoolean(context.getString(R.string.pref_enable_handlebar_key), context.getResources().getBoolean(R.bool.pref_handlebar_default));
        handlebarWakeEnabled = prefs.getBoolean(context.getString(R.string.pref_handlebar_wake_key), context.getResources().getBoolean(R.bool.pref_handlebar_wake_default));
        speechEnabled = prefs.getBoolean(context.getString(R.string.pref_nav_speech_key), context.getResources().getBoolean(R.bool.pref_nav_speech_default));
        offCourseEnabled = prefs.getBoolean(context.getString(R.string.pref_nav_offc_key), context.getResources().getBoolean(R.bool.pref_nav_offc_default));
    }

    /**
     * A change to any key reloads all five flags.
     */
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key){
        loadPreferences(prefs);
    }

    /**
     * Off-course handling runs first, so on returning to the route the OnCourse tone is enqueued
     * before any cue from the same update.
     */
    private void handleEvent(NavData navData) {
        NavData.CueState cueState = navData.getCueState();
        boolean isOffCourse = navData.getOffCourse();

        Logger2.d("handleEvent %s, off: %b, cue: %s, rr: %b", navData.getCueState().toString(), isOffCourse, navData.getCue(), navData.getAnnounceEnabled());

        // OnCourse plays only on leaving a previously flagged off-course state, and only when the
        // update's announce flag is off. OffCourse is enqueued on every update while off course
        // and not at the finish.
        if(offCourseEnabled) {
            // Go from off -> on
            // Go from on -> off
            if (!isOffCourse && offCourse && !navData.getAnnounceEnabled()) {
                offCourse = false;
                speak(SpeechTone.OnCourse, null);
            } else if (isOffCourse && !navData.getAtFinish()) {
                offCourse = true;
                speak(SpeechTone.OffCourse, null);
            }
        }

        // Cues are not announced while off course, and lastNavData changes only when a cue is
        // announced.
        if(cueState != NavData.CueState.None && !isOffCourse) {
            SpeechTone speechTone = chooseTone(cueState, navData);
            String speechText = buildSpeechText(cueState, navData);
            lastNavData = navData;
            speak(speechTone, speechText);
        }
    }

    /**
     * Gives a tone only when warnings are enabled: Right or Left for a turn cue in the At state,
     * Generic for any other or missing cue, and Complete in the Final state; every other state
     * gets None.
     */
    private SpeechTone chooseTone(NavData.CueState cueState, NavData navData) {
        Cue cue;
        if(warningEnabled) {
            switch (cueState) {
                case At:
                    cue = navData.getCue();
                    if (cue != null && cue.isTurn()) {
                        if(cue.isRight()) {
                            return SpeechTone.Right;
                        } else {
                            return SpeechTone.Left;
                        }
                    } else {
                        return SpeechTone.Generic;
                    }
                case Final:
                    return SpeechTone.Complete;
            }
        }

        return SpeechTone.None;
    }

    /**
     * Gives text only when speech is enabled. In At, it speaks the expanded note, followed by the
     * next cue's simple note when getActiveCue returns one. Nearing and Advance speak a distance
     * from getHeading with the simple note, and Final speaks the route-complete string. A null cue
     * or any other state gives null.
     */
    private String buildSpeechText(NavData.CueState cueState, NavData navData) {
        Cue cue;
        if(speechEnabled) {
            switch (cueState) {
                case At:
                    cue = navData.getCue();
                    if(cue != null) {
                        Cue nextCue = navData.getActiveCue();

                        if(nextCue != null) {
                            // There are 2 cues now!
                            int resId = R.string.speech_cue_with_next;
                            Object[] params = {
                                    CueAssets.Companion.getExpandedNote(cue),
                                    CueAssets.Companion.getSimpleNote(nextCue),
                            };
                            return context.getString(resId, params);
                        } else {
                            return CueAssets.Companion.getExpandedNote(cue);
                        }
                    }
                    break;

                case Nearing:
                case Advance:
                    cue = navData.getCue();
                    if(cue != null) {
                        int resId = R.string.speech_cue_warning;
                        String distance = RWConvert.getDistanceForSpeech(navData.getHeading());
                        String simpleText = CueAssets.Companion.getSimpleNote(cue);
                        return context.getString(resId, distance, simpleText);
                    }
                    break;
                case Final:
                    return context.getString(R.string.route_complete);
            }
        }
        return null;
    }

    /**
     * Nothing is enqueued when there is neither a tone nor text. The screen wakes only when both
     * handlebar settings are on.
     */
    private void speak(SpeechTone tone, String text) {
        if(tone != SpeechTone.None || text != null) {
            if (handlebarEnabled) {
                if (handlebarWakeEnabled) {
                    wakeLock.acquire(15000);
                }
            }
            SpeechEventJob.Companion.enqueue(tone, text);
        }
    }

    /**
     * Undoes both registrations made in the constructor.
     */
    public void shutdown() {
        eventListener.unRegister();
        context.getSharedPreferences("com.evdetor.mobile", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
    }
}
