/*
 * Holds one speech announcement, a tone plus optional text, as an async job with a fixed
 * speech-event tag. The constructor is private, so callers build and queue it in one step through
 * enqueue, and consumers read it back with the has/get accessors.
 */
package com.evdetor.mobile.lib.output

import com.evdetor.mobile.core.async.jobs.RWAsyncJob

class SpeechEventJob : RWAsyncJob {
    private val tone: SpeechTone
    private val sequence: CharSequence?

    private constructor(tone: SpeechTone, sequence: CharSequence?) {
        this.tone = tone
        this.sequence = sequence
        tag = "com.evdetor.mobile.output.SPEECH_EVENT"
    }

    fun hasSequenceText(): Boolean {
        return sequence != null && sequence!!.length > 0
    }

    fun hasTone(): Boolean {
        return tone !== SpeechTone.None
    }

    fun getSequence(): CharSequence? {
        return sequence
    }

    fun getTone(): SpeechTone {
        return tone
    }

    companion object {
        fun enqueue(tone: SpeechTone, sequence: CharSequence?) {
            SpeechEventJob(tone, sequence).enqueue()
        }
    }
}
