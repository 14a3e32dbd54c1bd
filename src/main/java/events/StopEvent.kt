package events

import com.evdetor.mobile.core.async.jobs.RWAsyncJob

/**
 * Tells listeners on a channel that navigation has stopped; carries no data.
 */
class StopEvent : RWAsyncJob()
