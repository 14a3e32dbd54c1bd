// Stand-in for Google Fit (play-services-fitness, not served here): the Fit store lives in the Play
// services app, which is not here, so no account has Fit permissions and inserts fail.
package com.google.android.gms.fitness;

import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension;
import com.google.android.gms.fitness.data.DataType;
import java.util.LinkedHashMap;
import java.util.Map;

public final class FitnessOptions implements GoogleSignInOptionsExtension {
    public static final int ACCESS_READ = 0;
    public static final int ACCESS_WRITE = 1;
    private final Map<DataType, Integer> access;

    private FitnessOptions(Map<DataType, Integer> access) { this.access = access; }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private final Map<DataType, Integer> access = new LinkedHashMap<>();

        public Builder addDataType(DataType type, int accessType) { access.put(type, accessType); return this; }

        public FitnessOptions build() { return new FitnessOptions(access); }
    }
}
