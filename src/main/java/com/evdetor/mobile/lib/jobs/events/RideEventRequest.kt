/*
 * Wraps one ride event kind in an async job; reportEvent builds, tags and enqueues that job in a
 * single call.
 */
package com.evdetor.mobile.lib.jobs.events

import com.evdetor.mobile.core.async.jobs.RWAsyncJob

class RideEventRequest(val event: RideEvent): RWAsyncJob() {
    enum class RideEvent {
        BadLocations,
        LongResume,
        FarResume,
        RerouteStart,
        RerouteSuccess,
        RerouteFailNoPath,
        RerouteFailNoNetwork
    }

    companion object {
        fun reportEvent(event: RideEvent) {
            RideEventRequest(event).setTag("com.evdetor.mobile.lib.metrics.NAV_AND_STATS").enqueue()
        }
    }
}
