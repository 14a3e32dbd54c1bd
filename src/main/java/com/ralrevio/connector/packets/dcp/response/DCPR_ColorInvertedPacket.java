package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.connector.util.ByteUtils;

/**
 * Builds the set-color-inverted command and parses the reply that carries the inverted flag.
 */
public class DCPR_ColorInvertedPacket extends DCPR_Packet {

    private final int inverted;

    /**
     * Makes two bytes: the op code, then 1 for inverted or 0 for normal.
     */
    public static byte[] encodeSetColorInverted(boolean inverted) {
        return new byte[] {
                DCP_OpCode.SET_COLOR_INVERTED.getCode(),
                (byte) (inverted ? 1 : 0)
        };
    }

    public DCPR_ColorInvertedPacket(byte[] bytes, DCPR_RspCode rspCode) {
        super(Type.DCPR_ColorInvertedPacket, rspCode);

        if (isSuccess()) {
            // Byte 2 follows the op code and response code. The raw byte is kept, not a boolean.
            this.inverted = ByteUtils.toUnsigned(bytes[2]);
        } else {
            this.inverted = 0;
        }
    }

    @Override
    public String toString() {
        return "DCPR_InvertedPacket [inverted=" + inverted + ", getRspCode()="
                + getRspCode() + "]";
    }

    public boolean isInverted() {
        // Only a stored value of exactly 1 counts as inverted, so a raw 2 reads as false.
        return inverted == 1;
    }
}
