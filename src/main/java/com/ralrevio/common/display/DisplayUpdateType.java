package com.ralrevio.common.display;

/**
 * The property an element update carries, written as one code byte after the element's binary
 * key.
 */
public enum DisplayUpdateType {
    FRAME(1),
    HIDDEN(2),
    VALUE(3),
    VALUE_UINT8(4),
    VALUE_DECIMAL8(5);

    private final byte code;

    DisplayUpdateType(int code) {
        this.code = (byte) code;
    }

    public byte getCode() {
        return code;
    }
}
