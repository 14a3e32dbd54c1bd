package com.dsi.ant.channel;

/**
 * Details for a specific feature state.
 */
enum BackgroundScanStateDetail {
    CONFIGURED,
    IN_PROGRESS,
    /**
     * Must stay last: its ordinal is the count of real details.
     */
    NUMBER_OF_DETAILS
}
