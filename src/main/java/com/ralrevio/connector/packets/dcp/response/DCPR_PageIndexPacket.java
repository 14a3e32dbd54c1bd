package com.ralrevio.connector.packets.dcp.response;

import app.wahoo.codec.ByteUtils;

/**
 * Builds the set-page and get-page commands and parses the page index from either a response or a
 * page notification.
 */
public class DCPR_PageIndexPacket extends DCPR_Packet {

    /**
     * Makes three bytes: the op code, the index truncated to its low 8 bits, and a trailing zero.
     */
    public static byte[] encodeSetPage(int index) {
        return new byte[] {
                DCP_OpCode.SET_PAGE.getCode(),
                (byte) index,
                0
        };
    }

    /**
     * The request is just the op code, since no arguments are sent.
     */
    public static byte[] encodeGetPage() {
        return new byte[] {
                DCP_OpCode.GET_PAGE.getCode()
        };
    }

    private final int pageIndex;
    
    /**
     * The caller passes pageIndexPos because the layouts differ: DCPR_Packet.fromBytes passes 2,
     * while the SET_PAGE notification path in DCP_Packet passes 1.
     */
    public DCPR_PageIndexPacket(byte[] bytes, int pageIndexPos, DCPR_RspCode rspCode) {
        super(Type.DCPR_PageIndexPacket, rspCode);
        
        if (isSuccess()) {
            // Read unsigned, so indices range from 0 to 255.
            this.pageIndex = ByteUtils.toUnsigned(bytes[pageIndexPos]);
        } else {
            this.pageIndex = 0;
        }
    }

    @Override
    public String toString() {
        return "DCPR_PageIndexPacket [pageIndex=" + pageIndex + ", getRspCode()="
                + getRspCode() + "]";
    }

    public int getPageIndex() {
        return this.pageIndex;
    }


}
