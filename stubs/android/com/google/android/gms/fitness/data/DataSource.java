// Stand-in for Google Fit (play-services-fitness, not served here): the Fit store lives in the Play
// services app, which is not here, so no account has Fit permissions and inserts fail.
package com.google.android.gms.fitness.data;

public final class DataSource {
    public static final int TYPE_RAW = 0;
    private final String appPackageName, streamName;
    private final DataType dataType;
    private final int type;

    private DataSource(String appPackageName, DataType dataType, String streamName, int type) {
        this.appPackageName = appPackageName;
        this.dataType = dataType;
        this.streamName = streamName;
        this.type = type;
    }

    public static final class Builder {
        private String appPackageName, streamName;
        private DataType dataType;
        private int type;

        public Builder setAppPackageName(String name) { appPackageName = name; return this; }

        public Builder setDataType(DataType dataType) { this.dataType = dataType; return this; }

        public Builder setStreamName(String name) { streamName = name; return this; }

        public Builder setType(int type) { this.type = type; return this; }

        public DataSource build() { return new DataSource(appPackageName, dataType, streamName, type); }
    }
}
