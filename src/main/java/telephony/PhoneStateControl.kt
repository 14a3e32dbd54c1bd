package telephony

import listeners.StateListener

/**
 * A live-logging part that follows the phone's signal and service state. The logger thread keeps it
 * among its state listeners; a pause change needs no action of its own.
 */
interface PhoneStateControl : StateListener {
    /** true stops listening, false starts it. */
    fun listenPhoneState(listen: Boolean)

    override fun onPausedChanged(isPaused: Boolean) {
    }
}
