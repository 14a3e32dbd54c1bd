package sync

import android.os.Handler
import android.os.Looper
import com.evdetor.mobile.core.async.AsyncJobExecutor
import com.evdetor.mobile.core.async.jobs.RWAsyncJob

/**
 * A job that failed because the app is offline, handed on the main thread to the handlers
 * registered under [tag] (an activity's data sync), which offer to go online and run it again.
 */
class JobStarter(val job: RWAsyncJob) {
    private var tagValue: String? = null

    val tag: String?
        get() = tagValue

    fun setTag(tag: String): JobStarter = apply { tagValue = tag }

    /**
     * Without a tag, or with no handler registered under it, nobody is asked.
     */
    fun enqueue() {
        val tag = tagValue ?: return
        Handler(Looper.getMainLooper()).post {
            for (handler in AsyncJobExecutor.getInstance().getHandlers(tag)) {
                handler.onJobDeniedOffline(this)
            }
        }
    }
}
