/*
 * Decodes an accelerometer reading into three signed axis values.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import app.wahoo.codec.ByteUtils;
import app.wahoo.listeners.AccelerometerResult;

import com.ralrevio.connector.packets.Packet;

public class ReadAccelerometerResponse extends CPMCPWR_Packet implements AccelerometerResult {

    private final int xAxis;

    private final int yAxis;

    private final int zAxis;

    public ReadAccelerometerResponse(CPMCPWR_Packet.CPMCPWR_RspCode rspCode, byte[] bytes) {
        super(Packet.Type.CPMCPWR_ReadAccelerometerPacket, rspCode);

        // Each axis is a signed little-endian 16-bit value taken from consecutive byte pairs
        // starting at byte 3, so it ranges from -32768 to 32767; for example, bytes 0x10, 0xFF
        // give -240.
        if (rspCode.success()) {
            xAxis = ByteUtils.toSignedShortLittleEndian(bytes[3], bytes[4]);
            yAxis = ByteUtils.toSignedShortLittleEndian(bytes[5], bytes[6]);
            zAxis = ByteUtils.toSignedShortLittleEndian(bytes[7], bytes[8]);
        } else {
            // Any code other than success sets all three axes to -1 without reading the payload.
            xAxis = -1;
            yAxis = -1;
            zAxis = -1;
        }
    }

    @Override
    public String toString() {
        return "CPMCPWR_ReadAcceleromoterPacket [" +
                "x_axis=" + xAxis + ", " +
                "y_axis=" + yAxis + ", " +
                "z_axis=" + zAxis + ", " +
                "getResponseCode()=" + getRspCode() +
                "]";
    }
}
