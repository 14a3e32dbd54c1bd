/*
 * Holds the reply to a request for the running summary: on success a format byte, followed by a
 * summary parsed with createCurrentSummary if any bytes come after it.
 */
package com.ralrevio.connector.packets.txcp;

import app.wahoo.codec.ByteDecoder;
import com.ralrevio.connector.packets.Packet;

public class GetCurrentSummaryResponsePacket extends TXCPR_Packet {
	
	private final int format;

	private final TXCP_Summary summary;

	public GetCurrentSummaryResponsePacket(TXCP_RspCode rspCode, ByteDecoder decoder ) {
		super(Packet.Type.TXCPR_GetCurrentSummaryPacket, rspCode);
		if (isSuccess()) {
			format = decoder.readUnsignedByte();
			// A successful reply that holds only the format byte gives a null summary instead of
			// parsing an empty buffer.
			if (decoder.remaining() > 0) {
				this.summary = TXCP_Summary.createCurrentSummary(format, decoder);				
			} else {
				this.summary = null;
			}
		} else {
			// A format of -1 and a null summary mark a failed request.
			format = -1;
			this.summary = null;			
		}
	}
	
	@Override
	public String toString() {
		return "TXCPR_GetCurrentSummaryPacket [format=" + format + ", summary=" + summary + ", getRspCode()="
				+ getRspCode() + "]";
	}

	public TXCP_Summary getSummary() {
		return summary;
	}

}
