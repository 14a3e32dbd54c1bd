/*
 * Decodes a serial number and a 16-bit ID from a read device info reply.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import app.wahoo.listeners.DeviceInfoResult;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.ByteUtils;

public class ReadDeviceInfoResponse extends CPMCPWR_Packet implements DeviceInfoResult {

    private final long serialNumber;

    private final int antId;

    public ReadDeviceInfoResponse(CPMCPWR_Packet.CPMCPWR_RspCode rspCode, byte[] bytes) {
        super(Packet.Type.CPMCPWR_ReadDeviceInfoPacket, rspCode);
        // Bytes 3 to 6 form the unsigned serial number and bytes 7 and 8 form the ID. Neither read
        // checks the result code, so at least nine bytes are always needed.
        serialNumber = ByteUtils.toUnsignedInt(bytes[3], bytes[4], bytes[5], bytes[6]);
        antId = ByteUtils.toUnsignedShort(bytes[7], bytes[8]);
    }

    @Override
    public String toString() {
        return "CPMCPWR_ReadDeviceInfoPacket [" +
                "serialNumber=" + serialNumber + ", " +
                "antId=" + antId +
                "]";
    }
}
