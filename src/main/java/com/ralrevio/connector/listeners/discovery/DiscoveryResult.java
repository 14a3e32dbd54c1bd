/*
 * Pairs two discovery outcome codes into an immutable value that callers read back as a primary
 * and a secondary code. The shared FAILED instance sets both codes to FAILED, so it can be
 * returned without building a new object.
 */
package com.ralrevio.connector.listeners.discovery;

public class DiscoveryResult {

    public enum DiscoveryResultCode {
        SUCCESS,
        HARDWARE_NOT_SUPPORTED,
        DISCOVERY_ALREADY_IN_PROGRESS,
        HARDWARE_NOT_ENABLED,
        FAILED
    }

    public static final DiscoveryResult FAILED =
            new DiscoveryResult(DiscoveryResultCode.FAILED, DiscoveryResultCode.FAILED);

    private final DiscoveryResultCode primaryCode;

    private final DiscoveryResultCode secondaryCode;

    public DiscoveryResult(DiscoveryResultCode primaryCode, DiscoveryResultCode secondaryCode) {
        this.primaryCode = primaryCode;
        this.secondaryCode = secondaryCode;
    }

    public DiscoveryResultCode getPrimaryCode() {
        return primaryCode;
    }

    public DiscoveryResultCode getSecondaryCode() {
        return secondaryCode;
    }
}
