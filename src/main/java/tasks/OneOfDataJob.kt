package tasks

import com.evdetor.mobile.core.async.jobs.RWAsyncJob
import com.evdetor.mobile.core.metrics.IntervalCalculator

/**
 * Sent when an interval seed triggers: the ride-wide totals and a copy of the interval that ended.
 */
class OneOfDataJob(val main: IntervalCalculator, val our: IntervalCalculator) : RWAsyncJob()
