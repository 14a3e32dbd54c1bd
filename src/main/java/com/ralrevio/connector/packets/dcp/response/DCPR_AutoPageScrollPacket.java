package com.ralrevio.connector.packets.dcp.response;

/**
 * Builds the set-auto-page-scroll command. The reply keeps only its response code and reads
 * nothing else from the bytes.
 */
public class DCPR_AutoPageScrollPacket extends DCPR_Packet {

    /**
     * Makes four bytes: the op code, a zero, then the interval low byte first. For example, 1000
     * ms (0x03E8) encodes as E8, 03. The range check keeps the value within those two bytes.
     */
    public static byte[] encodeAutoPageScroll(int milliseconds) {
        if (milliseconds < 0 || milliseconds > 0xffff) {
            throw new IllegalArgumentException("arg must be between 0 and 0xFFFF");
        }

        return new byte[] {
                DCP_OpCode.SET_AUTO_PAGE_SCROLL.getCode(),
                0,
                (byte) milliseconds,
                (byte) (milliseconds >> 8)
        };
    }

    public DCPR_AutoPageScrollPacket(byte[] bytes, DCPR_RspCode rspCode) {
        super(Type.DCPR_AutoPageScrollPacket, rspCode);
    }

    @Override
    public String toString() {
        return "DCPR_AutoPageScrollPacket [getRspCode()="
                + getRspCode() + "]";
    }

}
