package com.ralrevio.connector.packets.firmware;

import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

/**
 * Firmware control point PACKET_RESPONSE: acknowledges a transferred firmware packet. The payload is kept as received.
 */
public class PacketResponsePacket extends FCP_Packet {

    private final byte[] payload;

    public PacketResponsePacket(byte[] payload) {
        super(Packet.Type.FCP_PacketResponsePacket);
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "PacketResponsePacket " + Arrays.toString(payload);
    }
}
