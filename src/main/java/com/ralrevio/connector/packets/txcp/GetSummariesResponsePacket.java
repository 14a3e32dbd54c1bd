/*
 * Holds the reply to a summaries request: the summary format and a summary count. getOpCode
 * exposes the matching opcode.
 */
package com.ralrevio.connector.packets.txcp;

import app.wahoo.codec.ByteDecoder;
import com.ralrevio.connector.packets.Packet;

public class GetSummariesResponsePacket extends TXCPR_Packet {
	
	private final int format;
	
	private final int summaryCount;

	public GetSummariesResponsePacket(TXCP_RspCode rspCode, ByteDecoder decoder) {
		super(Packet.Type.TXCPR_GetSummariesPacket, rspCode);
		if (isSuccess()) {
			format = decoder.readUnsignedByte();
			// The count is read as unsigned 16 bits, so on success it falls between 0 and 65535.
			summaryCount = decoder.readUnsignedShort();
		} else {
			// -1 in both fields marks failure, a value that no successful unsigned read can
			// produce.
			format = -1;
			summaryCount = -1;			
		}
	}
	
	public static byte getOpCode() {
		return TXCP_Packet.TXCP_OpCode.GetSummaries.getCode();
	}
	
	@Override
	public String toString() {
		return "TXCPR_GetSummariesPacket [format=" + format + ", summaryCount=" + summaryCount + ", getRspCode()="
				+ getRspCode() + "]";
	}

	public int getFormat() {
		return format;
	}

	public int getSummaryCount() {
		return summaryCount;
	}

}
