// Stand-in for Google Fit (play-services-fitness, not served here): the Fit store lives in the Play
// services app, which is not here, so no account has Fit permissions and inserts fail.
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public final class Session {
    private final long startMillis, endMillis;
    private final String activity, name;

    private Session(long startMillis, long endMillis, String activity, String name) {
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.activity = activity;
        this.name = name;
    }

    public static final class Builder {
        private long startMillis, endMillis;
        private String activity, name;

        public Builder setStartTime(long time, TimeUnit unit) { startMillis = unit.toMillis(time); return this; }

        public Builder setEndTime(long time, TimeUnit unit) { endMillis = unit.toMillis(time); return this; }

        public Builder setActivity(String activity) { this.activity = activity; return this; }

        public Builder setName(String name) { this.name = name; return this; }

        public Session build() { return new Session(startMillis, endMillis, activity, name); }
    }
}
