package app.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Reports a value only after lockTime has passed, and keeps it reported for at least waitTime
abstract class PostponedState<T>(
    val lockTime: Long,
    private val waitTime: Long,
    private val scope: CoroutineScope
)
{
    /**
     * setJob holds the pending expiry started in done(); set() cancels it.
     */
    private var delayJob: Job? = null
    private var setJob: Job? = null

    private var value: T? = null
    private var startedAt: Long? = null

    protected abstract fun onValueReady(value: T)
    protected abstract fun onExpired()

    fun set(v: T) {
        setJob?.cancel()

        // Until lockTime has passed, a new value only replaces the stored one, so only the latest
        // is reported.
        if (startedAt == null) {
            value = v

            if (delayJob?.isActive != true) {
                delayJob = scope.launch {
                    delay(lockTime)

                    startedAt = System.currentTimeMillis()

                    onValueReady(value!!)
                }
            }
        } else {
            // Once reported, later values go out at once.
            onValueReady(v)
        }
    }

    fun done() {
        // If called before lockTime ends, nothing is ever reported.
        delayJob?.cancel()

        startedAt?.let {
            val doneAt = System.currentTimeMillis()
            val elapsed = doneAt - it

            val doExpired: () -> Unit = {
                startedAt = null

                onExpired()
            }

            // For example, with waitTime 2000 and elapsed 500, onExpired runs after 1500 ms.
            val timeLeft = waitTime - elapsed

            if (timeLeft > 0)
                setJob = scope.launch {
                    delay(timeLeft)

                    doExpired()
                }
            else
                doExpired()

            // startedAt stays set until expiry, so a set() during the remaining wait is reported at once.
        }
    }
}
