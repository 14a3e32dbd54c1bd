package com.evdetor.mobile.activity.recording

/**
 * The recording intro's progress, as stored in the RECORDING_INTRO_SEEN setting.
 */
enum class IntroState {
    Unseen,
    InProgress,
    Seen
}
