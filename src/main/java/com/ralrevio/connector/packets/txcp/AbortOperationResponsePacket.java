/*
 * Models the reply to an abort operation: nothing past the response code is parsed, and getOpCode
 * returns the abort opcode from the shared TXCP opcode table.
 */
package com.ralrevio.connector.packets.txcp;

import app.wahoo.codec.ByteDecoder;
import com.ralrevio.connector.packets.Packet;

public class AbortOperationResponsePacket extends TXCPR_Packet {
	
	/**
	 * The decoder is not read, so any bytes after the response code are ignored.
	 */
	protected AbortOperationResponsePacket(TXCP_RspCode rspCode, ByteDecoder decoder) {
		super(Packet.Type.TXCPR_AbortOperationPacket, rspCode);
	}
	
	public static byte getOpCode() {
		return TXCP_Packet.TXCP_OpCode.AbortOperation.getCode();
	}

	@Override
	public String toString() {
		return "TXCPR_AbortOperationPacket [getRspCode()=" + getRspCode() + "]";
	}

}
