package com.dsi.ant.channel;

/**
 * Bundle-related features that ANT Radio Hardware may support.
 */
enum BundleDataCapability {
    RSSI,
    WILDCARD_ID_LIST,
    EVENT_BUFFERING,
    /**
     * Must stay last: its ordinal is the count of real capabilities.
     */
    NUMBER_OF_BUNDLE_CAPABILITIES
}
