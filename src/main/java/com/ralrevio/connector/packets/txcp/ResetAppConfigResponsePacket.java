/*
 * Holds the reply to an app configuration reset, and only the response code is kept.
 */
package com.ralrevio.connector.packets.txcp;

import app.wahoo.codec.ByteDecoder;
import com.ralrevio.connector.packets.Packet;

public class ResetAppConfigResponsePacket extends TXCPR_Packet {

	/**
	 * The decoder is not read.
	 */
	public ResetAppConfigResponsePacket(TXCP_RspCode rspCode, ByteDecoder decoder) {
		super(Packet.Type.TXCPR_ResetAppConfigPacket, rspCode);
	}

	@Override
	public String toString() {
		return "TXCPR_ResetAppConfigPacket [getRspCode()=" + getRspCode() + "]";
	}

}
