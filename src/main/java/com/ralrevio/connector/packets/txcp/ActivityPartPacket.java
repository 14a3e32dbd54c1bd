/*
 * Decodes one numbered piece of an activity: a sequence byte followed by all remaining bytes as
 * the piece's data.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.connector.packets.Packet;

import app.wahoo.codec.ByteDecoder;

import java.util.Arrays;

/**
 * This event returns part of an activity as a sequence-numbered blob.
 */
public class ActivityPartPacket extends TXCPE_Packet {
	
	private final int sequenceNumber;
	private final byte[] data;

	public ActivityPartPacket(ByteDecoder bd) {
		super(Packet.Type.TXCPE_ActivityPartPacket);

		// Read as unsigned, so sequence numbers range from 0 to 255.
		sequenceNumber = bd.readUnsignedByte();
		// When nothing follows the sequence byte, data stays null, so getData may return null.
		if (bd.remaining() > 0) {
			data = bd.copyRemaining();
		} else {
			data = null;
		}
	}

	public byte[] getData() {
		return data;
	}

	@Override
	public String toString() {
		return "TXCPE_ActivityPartPacket [sequenceNumber=" + sequenceNumber	+ ", data=" + Arrays.toString(data) + "]";
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

}
