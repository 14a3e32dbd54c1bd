/*
 * Holds the reply to an app configuration read: a part number, plus the raw configuration bytes on
 * success.
 */
package com.ralrevio.connector.packets.txcp;

import app.wahoo.codec.ByteDecoder;
import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

public class GetAppConfigResponsePacket extends TXCPR_Packet {
	
	private final int part;

	private final byte[] data;

	public GetAppConfigResponsePacket(TXCP_RspCode rspCode, ByteDecoder decoder) {
		super(Packet.Type.TXCPR_GetAppConfigPacket, rspCode);
		// The part number is read whatever the response code.
		part = decoder.readUnsignedByte();
		
		if (isSuccess()) {
			// All bytes after the part number form the data; on failure the data stays null.
			data = decoder.copyRemaining();
		} else {
			data = null;
		}
	}
	
	@Override
	public String toString() {
		return "TXCPR_GetAppConfigPacket [part=" + part + ", data=" + Arrays.toString(data) + ", getRspCode()="
				+ getRspCode() + "]";
	}

}
