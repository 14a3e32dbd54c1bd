package com.ralrevio.connector.firmware;

/**
 * The firmware bank a dual-bank sensor runs from. An upgrade is written to the other bank.
 */
public enum FirmwareLocation {
    A_SIDE,
    B_SIDE,
    UNKNOWN;

    public FirmwareLocation opposite() {
        switch (this) {
            case A_SIDE:
                return B_SIDE;
            case B_SIDE:
                return A_SIDE;
            default:
                return UNKNOWN;
        }
    }
}
