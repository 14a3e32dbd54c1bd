package com.ralrevio.connector.util;

public final class WirelessChecker {

    /**
     * Declaration order fixes ordinal(); reordering changes any stored or compared ordinals.
     */
    public enum WirelessStatus {
        USABLE,
        NOT_ENABLED,
        MISSING_SERVICES,
        NOT_SUPPORTED,
    }
}
