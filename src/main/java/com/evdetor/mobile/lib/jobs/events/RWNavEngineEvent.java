/*
 * Job carrying one navigation engine command (dismiss off-course, restart or re-announce), chosen
 * by the enum passed to the constructor.
 */
package com.evdetor.mobile.lib.jobs.events;

import com.evdetor.mobile.core.async.jobs.RWAsyncJob;

public class RWNavEngineEvent extends RWAsyncJob {
    public NavEngineEvent navEvent;

    public RWNavEngineEvent(NavEngineEvent navEvent) {
        this.navEvent = navEvent;
    }

    public enum NavEngineEvent {
        DismissOffCourse,
        Restart,
        ReAnnounce,
    }
}
