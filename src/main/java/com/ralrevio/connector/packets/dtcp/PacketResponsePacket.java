package com.ralrevio.connector.packets.dtcp;

import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

/**
 * Data transfer control point PACKET_RESPONSE: acknowledges a transferred configuration packet. The payload is kept as received.
 */
public class PacketResponsePacket extends DTCP_Packet {

    private final byte[] payload;

    public PacketResponsePacket(byte[] payload) {
        super(Packet.Type.DTCP_PacketResponsePacket);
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
