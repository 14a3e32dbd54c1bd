/*
 * Async job subclass that adds no state or behaviour to its base.
 */
package app.jobs2

import com.evdetor.mobile.core.async.jobs.RWAsyncJob

class NoopJob : RWAsyncJob()
