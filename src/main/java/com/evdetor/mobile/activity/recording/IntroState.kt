package com.evdetor.mobile.activity.recording

/**
 * Private, so only code in this file can use these three states.
 */
private enum class IntroState {
    Unseen,
    InProgress,
    Seen
}
