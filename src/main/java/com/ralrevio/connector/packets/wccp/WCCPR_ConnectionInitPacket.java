/*
 * Builds the two-byte init request, the op code followed by the role's code, and models the init
 * response that WCCPR_Packet.fromBytes decodes.
 */
package com.ralrevio.connector.packets.wccp;

import com.ralrevio.connector.capabilities.ConfirmConnection;

/**
 * Response code packet.
 */
public class WCCPR_ConnectionInitPacket extends WCCPR_Packet {
    public static byte[] buildConnectionInit(ConfirmConnection.Role role) {
        // No connection id is sent here; the second byte carries the role instead.
        final byte[] bytes = new byte[2];
        bytes[0] = WCCP_OpCode.CONNECTION_INIT.getCode();
        bytes[1] = role.getCode();
        return bytes;
    }

    public WCCPR_ConnectionInitPacket(WCCPR_RspCode rspCode, int connId) {
        super(Type.WCCPR_ConnectionInitPacket, rspCode, connId);
    }

    @Override
    public String toString() {
        return "WCCPR_ConnectionInitPacket [getRspCode()=" + getRspCode()
                + ", getConnectionId()=" + getConnectionId() + "]";
    }
}
