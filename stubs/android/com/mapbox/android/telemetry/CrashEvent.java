// Stands in for the Mapbox telemetry library's CrashEvent (com.mapbox.android.telemetry), which is not
// served here: a crash report read back from its JSON form by app.crash.CrashEventParser.
package com.mapbox.android.telemetry;

public class CrashEvent {
    private final String event;
    private final String created;

    public CrashEvent(String event, String created) {
        this.event = event;
        this.created = created;
    }

    public String getEvent() {
        return event;
    }

    public String getCreated() {
        return created;
    }
}
