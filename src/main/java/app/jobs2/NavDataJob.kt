/*
 * Wraps a NavData value in an async job that overrides nothing.
 */
package app.jobs2

import com.evdetor.mobile.core.async.jobs.RWAsyncJob
import com.evdetor.mobile.lib.nav.NavData

class NavDataJob(val navData: NavData) : RWAsyncJob()
