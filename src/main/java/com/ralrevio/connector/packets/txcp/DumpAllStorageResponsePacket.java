/*
 * Holds the reply to a storage dump request and keeps the dump size in bytes when the device
 * reports success.
 */
package com.ralrevio.connector.packets.txcp;

import app.wahoo.codec.ByteDecoder;
import com.ralrevio.connector.packets.Packet;

public class DumpAllStorageResponsePacket extends TXCPR_Packet {
	
	private final long dumpSizeBytes;

	public DumpAllStorageResponsePacket(TXCP_RspCode rspCode, ByteDecoder decoder ) {
		super(Packet.Type.TXCPR_GetDumpPacket, rspCode);
		if (isSuccess()) {
			dumpSizeBytes = decoder.readUnsignedInt32();
		} else {
			// -1 marks a failed request; on success the unsigned 32-bit size is held in a long, so
			// the whole range fits.
			dumpSizeBytes = -1;					
		}
	}
	
	@Override
	public String toString() {
		return "TXCPR_DumpAllStoragePacket [dumpSizeBytes=" + dumpSizeBytes + ", getRspCode()=" + getRspCode() + "]";
	}

}
