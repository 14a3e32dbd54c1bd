package com.dsi.ant.channel;

/**
 * Details for burst feature state.
 */
enum BurstStateDetail {
    PROCESSING,
    TRANSMIT_IN_PROGRESS,
    /**
     * Must stay last: its ordinal is the count of real details.
     */
    NUMBER_OF_DETAILS
}
