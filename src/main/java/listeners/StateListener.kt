package listeners

/** Told when the recording is paused or resumed. */
interface StateListener {
    fun onPausedChanged(isPaused: Boolean)
}
