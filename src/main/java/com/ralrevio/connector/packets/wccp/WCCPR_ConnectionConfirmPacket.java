/*
 * Builds the two-byte confirm request, the op code then the connection id, and models the confirm
 * response. That response's connId is -1 unless the response code is SUCCESS.
 */
package com.ralrevio.connector.packets.wccp;

/**
 * Response code packet.
 */
public class WCCPR_ConnectionConfirmPacket extends WCCPR_Packet {
    public static byte[] buildConnectionConfirm(int connId) {
        // byte1: op code
        // byte2: connection id

        final byte[] bytes = new byte[2];
        bytes[0] = WCCP_OpCode.CONNECTION_CONFIRM.getCode();
        // The cast keeps the low 8 bits, so connId 256 becomes 0.
        bytes[1] = (byte) connId;

        return bytes;
    }

    public WCCPR_ConnectionConfirmPacket(WCCPR_RspCode rspCode, int connId) {
        super(Type.WCCPR_ConnectionConfirmPacket, rspCode, connId);
    }

    @Override
    public String toString() {
        return "WCCPR_ConnectionConfirmPacket [getRspCode()=" + getRspCode()
                + ", getConnectionId()=" + getConnectionId() + "]";
    }
}
