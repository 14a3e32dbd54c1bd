package com.ralrevio.connector.packets.dfu;

import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

/**
 * Nordic DFU packet-receipt notification: the number of image bytes received so far. The payload is kept as received.
 */
public class ReceiptNotificationPacket extends DFUCP_Packet {

    private final byte[] payload;

    public ReceiptNotificationPacket(byte[] payload) {
        super(Packet.Type.DFUCP_ReceiptNotificationPacket);
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "ReceiptNotificationPacket " + Arrays.toString(payload);
    }
}
