// Stand-in for Google Fit (play-services-fitness, not served here): the Fit store lives in the Play
// services app, which is not here, so no account has Fit permissions and inserts fail.
package com.google.android.gms.fitness.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class DataPoint {
    private final DataSource source;
    private final long startNanos, endNanos;
    private final Map<Field, Float> values;

    private DataPoint(DataSource source, long startNanos, long endNanos, Map<Field, Float> values) {
        this.source = source;
        this.startNanos = startNanos;
        this.endNanos = endNanos;
        this.values = values;
    }

    public static Builder builder(DataSource source) { return new Builder(source); }

    public static final class Builder {
        private final DataSource source;
        private long startNanos, endNanos;
        private final Map<Field, Float> values = new LinkedHashMap<>();

        private Builder(DataSource source) { this.source = source; }

        public Builder setTimeInterval(long start, long end, TimeUnit unit) {
            startNanos = unit.toNanos(start);
            endNanos = unit.toNanos(end);
            return this;
        }

        public Builder setField(Field field, float value) { values.put(field, value); return this; }

        public DataPoint build() { return new DataPoint(source, startNanos, endNanos, values); }
    }
}
