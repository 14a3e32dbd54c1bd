/*
 * Extracts a 16-bit device capabilities value from a read capabilities reply.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import app.wahoo.codec.ByteUtils;

import com.ralrevio.connector.packets.Packet;

public class ReadDeviceCapabilitiesResponse extends CPMCPWR_Packet {

    private final int deviceCapabilities;

    public ReadDeviceCapabilitiesResponse(CPMCPWR_Packet.CPMCPWR_RspCode rspCode, byte[] bytes) {
        super(Packet.Type.CPMCPWR_ReadDeviceCapabilitiesPacket, rspCode);

        // Bytes 3 and 4 are read as unsigned little-endian, giving 0 to 65535, only when the code
        // is success. Otherwise -1 is stored, which no decoded value can equal.
        if (rspCode.success()) {
            deviceCapabilities = ByteUtils.toUnsignedShortLittleEndian(bytes[3], bytes[4]);
        } else {
            deviceCapabilities = -1;
        }
    }

    public int getDeviceCapabilities() {
        return deviceCapabilities;
    }

    @Override
    public String toString() {
        return "CPMCPWR_ReadDeviceCapabilitiesPacket [deviceCapabilities=" + deviceCapabilities + "]";
    }
}
