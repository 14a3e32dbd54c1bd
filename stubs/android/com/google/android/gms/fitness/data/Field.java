// Stand-in for Google Fit (play-services-fitness, not served here): the Fit store lives in the Play
// services app, which is not here, so no account has Fit permissions and inserts fail.
package com.google.android.gms.fitness.data;

public final class Field {
    public static final Field FIELD_DISTANCE = new Field("distance");
    private final String name;

    private Field(String name) { this.name = name; }

}
