/*
 * Holds the answer bytes under the DFUCP_RequestProductIdPacket type without decoding any field;
 * callers parse getPayload() themselves.
 */
package com.ralrevio.connector.packets.dfu;

import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

/**
 * Nordic DFU REQUEST_PRODUCT_ID answer. The payload is kept as received.
 */
public class RequestProductIdPacket extends DFUCP_Packet {

    private final byte[] payload;

    public RequestProductIdPacket(byte[] payload) {
        super(Packet.Type.DFUCP_RequestProductIdPacket);
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        // Bytes print signed, so 0xFF shows as -1.
        return "RequestProductIdPacket " + Arrays.toString(payload);
    }
}
