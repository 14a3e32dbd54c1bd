/*
 * Job carrying a log message or rebroadcast request with optional string extras; only the type is
 * set on construction.
 */
package com.evdetor.mobile.lib.jobs.events;

import com.evdetor.mobile.core.async.jobs.RWAsyncJob;

import java.util.Map;

public class LoggingEvent extends RWAsyncJob {
    public Type type;
    public String message;
    public Map<String, String> extras;

    public LoggingEvent(Type type) {
        this.type = type;
    }

    public enum Type {
        Log,
        Rebroadcast
    }
}
