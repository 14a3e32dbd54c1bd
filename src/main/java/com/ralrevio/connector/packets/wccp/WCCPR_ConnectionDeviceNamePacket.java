/*
 * Builds the request that sends a device name for a connection, and models the response to it.
 * WCCPR_Packet.fromBytes creates that response with connId -1 unless the response code is SUCCESS.
 */
package com.ralrevio.connector.packets.wccp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Response code packet.
 */
public class WCCPR_ConnectionDeviceNamePacket extends WCCPR_Packet {
    public static byte[] buildConnectionDeviceName(int connId, String deviceName) {
        // byte1: op code
        // byte2: connection id
        // byte3..: device name

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(WCCP_OpCode.CONNECTION_DEVICE_NAME.getCode());
        // Only the low 8 bits of connId are written, so 300 goes out as 44.
        baos.write((byte) connId);

        String tempDeviceName = deviceName;

        // A name of 18 characters or fewer passes whole, and a longer one keeps its first 17.
        // String.getBytes then encodes it with the platform default charset.
        if (tempDeviceName.length() > 18) {
            tempDeviceName = tempDeviceName.substring(0, 17);
        }

        try {
            baos.write(tempDeviceName.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
            throw new AssertionError(e.getMessage());
        }

        return baos.toByteArray();
    }

    public WCCPR_ConnectionDeviceNamePacket(WCCPR_RspCode rspCode, int connId) {
        super(Type.WCCPR_ConnectionDeviceNamePacket, rspCode, connId);
    }

    @Override
    public String toString() {
        return "WCCPR_ConnectionDeviceNamePacket [getRspCode()=" + getRspCode()
                + ", getConnectionId()=" + getConnectionId() + "]";
    }
}
