// Stand-in for the ANT Radio Service library (com.dsi.ant, not served here): only the members the app calls.
package com.dsi.ant.channel;

/** Why the ANT radio service could not hand out a channel. */
public enum ChannelNotAvailableReason {
    UNKNOWN(-1),
    RELEASE_PROCESSING(0),
    NO_CHANNELS_AVAILABLE(1),
    NETWORK_NOT_AVAILABLE(2),
    ANT_DISABLED_AIRPLANE_MODE_ON(3),
    ANT_FLASH_MODE_ENABLED(4),
    SERVICE_INITIALIZING(5),
    ALL_CHANNELS_IN_USE_LEGACY(6);

    private final int rawValue;

    ChannelNotAvailableReason(int rawValue) {
        this.rawValue = rawValue;
    }

    public int getRawValue() {
        return rawValue;
    }

    public static ChannelNotAvailableReason create(int rawValue) {
        for (ChannelNotAvailableReason reason : values()) {
            if (reason.rawValue == rawValue) {
                return reason;
            }
        }
        return UNKNOWN;
    }
}
