/*
 * Holds one numbered part of the summary data sent by the device: a sequence number byte followed
 * by the raw bytes of that part.
 */
package com.ralrevio.connector.packets.txcp;

import app.wahoo.codec.ByteDecoder;
import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

public class SummariesPartPacket extends TXCPE_Packet {
	
	private final int sequenceNumber;
	
	private final byte[] data;
	
	public SummariesPartPacket(ByteDecoder decoder) {
		super(Packet.Type.TXCPE_SummariesPartPacket);
		this.sequenceNumber = decoder.readUnsignedByte();
		
		// A part that carries only its sequence number leaves the data null rather than an empty
		// array.
		if (decoder.remaining() > 0) {
			data = decoder.copyRemaining();
		} else {
			data = null;
		}
	}

	public byte[] getData() {
		return data;
	}

	@Override
	public String toString() {
		return "TXCPE_SummariesPartPacket [sequenceNumber=" + sequenceNumber + ", data=" + Arrays.toString(data) + "]";
	}

	/**
	 * The sequence number is an unsigned byte, so it ranges from 0 to 255.
	 */
	public int getSequenceNumber() {
		return sequenceNumber;
	}

}
