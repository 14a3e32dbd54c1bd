/*
 * Holds the notification bytes under the FCP_ReadDeviceInfoPacket type without decoding any field;
 * callers parse getPayload() themselves.
 */
package com.ralrevio.connector.packets.firmware;

import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

/**
 * Firmware control point READ_DEVICE_INFO notification. The payload is kept as received.
 */
public class DeviceInfoPacket extends FCP_Packet {

    private final byte[] payload;

    public DeviceInfoPacket(byte[] payload) {
        super(Packet.Type.FCP_ReadDeviceInfoPacket);
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        // Bytes print signed, so 0x80 shows as -128.
        return "DeviceInfoPacket " + Arrays.toString(payload);
    }
}
