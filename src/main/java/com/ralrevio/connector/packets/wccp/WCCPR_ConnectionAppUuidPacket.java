/*
 * Builds the request that sends an app UUID for a connection, and models the response to it.
 * WCCPR_Packet.fromBytes creates that response with connId -1 unless its code is SUCCESS.
 */
package com.ralrevio.connector.packets.wccp;

import codec.UuidCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Response code packet.
 */
public class WCCPR_ConnectionAppUuidPacket extends WCCPR_Packet {
    public static byte[] buildConnectionAppUuid(int connId, UUID appUuid) {
        // byte1: op code
        // byte2: connection id
        // byte3..: app UUID

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(WCCP_OpCode.CONNECTION_APP_UUID.getCode());
        // Keeps only the low 8 bits of connId.
        baos.write((byte) connId);
        // UuidCodec supplies the UUID's wire bytes. The catch exists because write(byte[])
        // declares IOException.
        try {
            baos.write(UuidCodec.toBytes(appUuid));
        } catch (IOException e) {
            e.printStackTrace();
            throw new AssertionError(e.getMessage());
        }

        return baos.toByteArray();
    }

    public WCCPR_ConnectionAppUuidPacket(WCCPR_RspCode rspCode, int connId) {
        super(Type.WCCPR_ConnectionAppUuidPacket, rspCode, connId);
    }

    @Override
    public String toString() {
        return "WCCPR_ConnectionAppUuidPacket [getRspCode()=" + getRspCode()
                + ", getConnectionId()=" + getConnectionId() + "]";
    }
}
