/*
 * Holds the reply to stopping an activity: on success a format byte and, if any bytes follow, the
 * finished session's summary parsed with createSessionSummary.
 */
package com.ralrevio.connector.packets.txcp;

import app.wahoo.codec.ByteDecoder;
import com.ralrevio.connector.packets.Packet;

public class StopActivityResponsePacket extends TXCPR_Packet {
	
	private final int format;

	private final TXCP_Summary summary;

	public StopActivityResponsePacket(TXCP_RspCode rspCode, ByteDecoder decoder ) {
		super(Packet.Type.TXCPR_StopActivityPacket, rspCode);
		if (isSuccess()) {
			format = decoder.readUnsignedByte();
			// A successful reply that holds only the format byte gives a null summary.
			if (decoder.remaining() > 0) {
				this.summary = TXCP_Summary.createSessionSummary(format, decoder);				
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
		return "TXCPR_StopActivityPacket [format=" + format + ", summary=" + summary + ", getRspCode()=" + getRspCode()
				+ "]";
	}

	public TXCP_Summary getSummary() {
		return summary;
	}

}
