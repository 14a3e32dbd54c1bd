/*
 * Lists the speech tones, each with a bracketed marker, a resource name and a prepend flag; None
 * has empty strings and is what SpeechEventJob.hasTone treats as no tone.
 */
package com.evdetor.mobile.lib.output

enum class SpeechTone(val cons: String, val resId: String, val prepend: Boolean) {
    None("", "", true),
    Right("[right]", "n_right", true),
    Left("[left]", "n_left", true),
    Generic("[gen]", "n_gen", true),
    OnCourse("[on]", "n_on", true),
    OffCourse("[off]", "n_off", true),
    Complete("[complete]", "n_complete", true),
    Interval("[interval]", "n_interval", true),
    Klaxon("[klax]", "klax", false),
    RadarClear("[rclear]", "radar_clear", false),
    RadarDetected("[rdetect]", "radar_detected", false),
    RadarAlert("[ralert]", "radar_alert", false),
    RadarError("[rerror]", "radar_error", false)
}
