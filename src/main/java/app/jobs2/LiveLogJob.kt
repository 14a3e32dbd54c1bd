/*
 * Carries an optional LiveLogger status as the payload of an async job.
 */
package app.jobs2

import com.evdetor.mobile.core.async.jobs.RWAsyncJob
import com.evdetor.mobile.service.LiveLogger

class LiveLogJob(val entry: LiveLogger.Status?) : RWAsyncJob()
