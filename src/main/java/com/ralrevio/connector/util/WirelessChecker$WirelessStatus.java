package com.ralrevio.connector.util;

/**
 * Declaration order fixes ordinal(); reordering changes any stored or compared ordinals.
 */
public enum WirelessChecker$WirelessStatus {
    USABLE,
    NOT_ENABLED,
    MISSING_SERVICES,
    NOT_SUPPORTED,
}
