package com.dsi.ant.channel;

/**
 * Predefined networks, each identified by a raw network number.
 */
public enum PredefinedNetwork {
    /**
     * The raw numbers are not contiguous, and INVALID uses -1.
     */
    INVALID(-1),
    PUBLIC(0),
    ANT_FS(2),
    ;

    private static final PredefinedNetwork[] ALL = values();

    private final int rawValue;

    PredefinedNetwork (final int rawValue) {
        this.rawValue = rawValue;
    }

    /**
     * Package-private, so only this package reads raw network numbers.
     */
    int getRawValue () {
        return rawValue;
    }

};
