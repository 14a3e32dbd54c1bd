/*
 * Holds the reply to a vibrate request, and only the response code is kept.
 */
package com.ralrevio.connector.packets.txcp;

import app.wahoo.codec.ByteDecoder;
import com.ralrevio.connector.packets.Packet;

public class VibrateResponsePacket extends TXCPR_Packet {
	
	/**
	 * Nothing is read from the decoder.
	 */
	public VibrateResponsePacket(TXCP_RspCode rspCode, ByteDecoder decoder) {
		super(Packet.Type.TXCPR_VibratePacket, rspCode);
	}

	@Override
	public String toString() {
		return "TXCPR_VibratePacket [getRspCode()=" + getRspCode() + "]";
	}

}
