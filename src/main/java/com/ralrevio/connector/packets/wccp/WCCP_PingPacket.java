/*
 * Represents a received ping and holds the reply to it: the RESPONSE op code, then the PING op
 * code being answered, then SUCCESS.
 */
package com.ralrevio.connector.packets.wccp;

/**
 * Ping packet; also provides the bytes of the ping response.
 */
public class WCCP_PingPacket extends WCCP_Packet {
    private static final byte[] PING_BYTES = new byte[]{
            WCCP_OpCode.RESPONSE.getCode(),
            WCCP_OpCode.PING.getCode(),
            WCCPR_Packet.WCCPR_RspCode.SUCCESS.getCode()
    };

    /**
     * Returns the same array on every call, so writing into it alters every later reply.
     */
    public static byte[] getPingBytes() {
        return PING_BYTES;
    }

    public WCCP_PingPacket() {
        super(Type.WCCP_PingPacket);
    }

    @Override
    public String toString() {
        return "WCCP_PingPacket []";
    }
}
