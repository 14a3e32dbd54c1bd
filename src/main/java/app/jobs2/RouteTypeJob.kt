/*
 * Async job carrying a route type; its companion exposes this class's fully qualified name as a
 * tag.
 */
package app.jobs2

import com.evdetor.mobile.core.async.jobs.RWAsyncJob
import com.evdetor.mobile.lib.model.troutes.Troute

class RouteTypeJob(val type: Troute.Type) : RWAsyncJob() {
    companion object {
        private val TAG = RouteTypeJob::class.java.name
        val tag: String get() = TAG
    }
}
