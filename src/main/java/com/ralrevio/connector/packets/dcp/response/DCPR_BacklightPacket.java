package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.connector.util.ByteUtils;

/**
 * Builds the set-backlight command and parses the backlight reply. The percent is kept only when
 * the response code is SUCCESS.
 */
public class DCPR_BacklightPacket extends DCPR_Packet {

    private final int backlightPercent;

    /**
     * Makes two bytes: the op code and the percent. The cast keeps only the low 8 bits of the
     * percent.
     */
    public static byte[] encodeSetBacklight(int percent) {
        return new byte[] { DCP_OpCode.SET_BACKLIGHT.getCode(), (byte) percent };
    }

    /**
     * DCP_OpCode resolves as a member type inherited from DCP_Packet.
     */
    public DCPR_BacklightPacket(byte[] bytes, DCPR_RspCode rspCode) {
        super(Type.DCPR_BacklightPacket, rspCode);

        if (isSuccess()) {
            // Bytes 0 and 1 hold the op code and response code, so the value is at byte 2 and is
            // read unsigned, giving 0 to 255.
            this.backlightPercent = ByteUtils.toUnsigned(bytes[2]);
        } else {
            this.backlightPercent = 0;
        }
    }

    @Override
    public String toString() {
        return "DCPR_BacklightPacket [backlightPercent=" + backlightPercent + ", getRspCode()="
                + getRspCode() + "]";
    }

    public int getBacklightPercent() {
        return backlightPercent;
    }
}
