/*
 * Builds the request that sends an app name for a connection, and models the response to it.
 * WCCPR_Packet.fromBytes creates that response with connId -1 unless the response code is SUCCESS.
 */
package com.ralrevio.connector.packets.wccp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Response code packet.
 */
public class WCCPR_ConnectionAppNamePacket extends WCCPR_Packet {
    public static byte[] buildConnectionAppName(int connId, String appName) {
        // byte1: op code
        // byte2: connection id
        // byte3..: app name

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(WCCP_OpCode.CONNECTION_APP_NAME.getCode());
        // Only the low 8 bits of connId are kept, so 300 is sent as 44.
        baos.write((byte) connId);

        String tempAppName = appName;

        // Names of up to 18 characters pass whole, and longer ones keep their first 17.
        // String.getBytes then encodes the result with the platform default charset.
        if (tempAppName.length() > 18) {
            tempAppName = tempAppName.substring(0, 17);
        }

        // The catch is required because write(byte[]) declares IOException.
        try {
            baos.write(tempAppName.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
            throw new AssertionError(e.getMessage());
        }

        return baos.toByteArray();
    }

    public WCCPR_ConnectionAppNamePacket(WCCPR_RspCode rspCode, int connId) {
        super(Type.WCCPR_ConnectionAppNamePacket, rspCode, connId);
    }

    @Override
    public String toString() {
        return "WCCPR_ConnectionAppNamePacket [getRspCode()=" + getRspCode()
                + ", getConnectionId()=" + getConnectionId() + "]";
    }
}
