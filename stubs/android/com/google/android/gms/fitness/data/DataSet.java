// Stand-in for Google Fit (play-services-fitness, not served here): the Fit store lives in the Play
// services app, which is not here, so no account has Fit permissions and inserts fail.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.List;

public final class DataSet {
    private final DataSource source;
    private final List<DataPoint> points;

    private DataSet(DataSource source, List<DataPoint> points) {
        this.source = source;
        this.points = points;
    }

    public static Builder builder(DataSource source) { return new Builder(source); }

    public static final class Builder {
        private final DataSource source;
        private final List<DataPoint> points = new ArrayList<>();

        private Builder(DataSource source) { this.source = source; }

        public Builder add(DataPoint point) { points.add(point); return this; }

        public DataSet build() { return new DataSet(source, points); }
    }
}
