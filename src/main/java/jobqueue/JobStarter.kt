package jobqueue

import com.evdetor.mobile.core.async.jobs.RWAsyncJob

/**
 * Tells the handlers of its tag that a job was refused because the app is offline, so the host can
 * offer to go online and run it again. Delivered to onJobDeniedOffline.
 */
class JobStarter(@JvmField val job: RWAsyncJob) : RWAsyncJob() {
    override fun getSuccessMethodName(): String = "onJobDeniedOffline"
}
