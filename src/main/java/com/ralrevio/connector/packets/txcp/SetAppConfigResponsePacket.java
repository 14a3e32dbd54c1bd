/*
 * Holds the reply to an app configuration write, keeping its part number alongside the response
 * code.
 */
package com.ralrevio.connector.packets.txcp;

import app.wahoo.codec.ByteDecoder;
import com.ralrevio.connector.packets.Packet;

public class SetAppConfigResponsePacket extends TXCPR_Packet {
	
	private final int part;
	
	public SetAppConfigResponsePacket(TXCP_RspCode rspCode, ByteDecoder decoder) {
		super(Packet.Type.TXCPR_SetAppConfigPacket, rspCode);
		// The part number is read whatever the response code.
		part = decoder.readUnsignedByte();
	}

	@Override
	public String toString() {
		return "TXCPR_SetAppConfigPacket [part=" + part + ", getRspCode()=" + getRspCode() + "]";
	}

}
