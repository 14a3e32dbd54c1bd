/*
 * Decodes one numbered piece of a full dump: an unsigned sequence byte (0 to 255) followed by all
 * remaining bytes as data.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.connector.packets.Packet;

import app.wahoo.codec.ByteDecoder;

import java.util.Arrays;

/**
 * This event returns part of a full dump as a sequence-numbered blob.
 */
public class DumpPartPacket extends TXCPE_Packet {
    
    private final int sequenceNumber;
    private final byte[] data;

	public DumpPartPacket(ByteDecoder bd) {
		super(Packet.Type.TXCPE_DumpPartPacket);

        sequenceNumber = bd.readUnsignedByte();
		// Unlike ActivityPartPacket, this copies the remainder without first checking whether any
		// bytes are left.
		data = bd.copyRemaining();
	}

	@Override
	public String toString() {
		return "TXCPE_DumpPartPacket [sequenceNumber=" + sequenceNumber+ ", data=" + Arrays.toString(data) + "]";
	}

}
