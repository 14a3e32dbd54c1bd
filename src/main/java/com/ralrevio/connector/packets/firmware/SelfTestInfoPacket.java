package com.ralrevio.connector.packets.firmware;

import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

/**
 * Firmware control point SELF_TEST_INFO notification: the sensor's self-test report. The payload is kept as received.
 */
public class SelfTestInfoPacket extends FCP_Packet {

    private final byte[] payload;

    public SelfTestInfoPacket(byte[] payload) {
        super(Packet.Type.FCP_SelfTestInfoPacket);
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "SelfTestInfoPacket " + Arrays.toString(payload);
    }
}
