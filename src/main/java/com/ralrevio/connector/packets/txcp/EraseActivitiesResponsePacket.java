/*
 * Holds the reply to an erase-activities request, and only the response code is kept.
 */
package com.ralrevio.connector.packets.txcp;

import app.wahoo.codec.ByteDecoder;
import com.ralrevio.connector.packets.Packet;

public class EraseActivitiesResponsePacket extends TXCPR_Packet {

	/**
	 * The decoder is not read.
	 */
	public EraseActivitiesResponsePacket(TXCP_RspCode rspCode, ByteDecoder decoder) {
		super(Packet.Type.TXCPR_EraseActivitiesPacket, rspCode);
	}

	@Override
	public String toString() {
		return "TXCPR_EraseActivitiesPacket [getRspCode()=" + getRspCode() + "]";
	}

}
