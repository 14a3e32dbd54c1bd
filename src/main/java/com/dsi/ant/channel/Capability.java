package com.dsi.ant.channel;

/**
 * Features that ANT Radio Hardware may support.
 */
enum Capability {
    RX_MESSAGE_TIMESTAMP,
    EXTENDED_ASSIGN,
    BACKGROUND_SCANNING,
    FREQUENCY_AGILITY,
    /**
     * Must stay last: its ordinal is the count of real capabilities.
     */
    NUMBER_OF_CAPABILITIES
}
