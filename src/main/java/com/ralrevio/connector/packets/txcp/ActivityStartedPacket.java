/*
 * Decodes the event sent when recording starts: a format byte, then a current-session summary
 * whose layout that byte selects.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.connector.packets.Packet;

import app.wahoo.codec.ByteDecoder;

/**
 * This event notifies the app when device activity recording has started.
 */
public class ActivityStartedPacket extends TXCPE_Packet {
	
	private final int format;
	private final TXCP_Summary summary;

	public ActivityStartedPacket(ByteDecoder bd) {
		super(Packet.Type.TXCPE_ActivityStartedPacket);
		
		format = bd.readUnsignedByte();
		// createCurrentSummary accepts only formats 0 and 1; any other format byte throws
		// AssertionError.
		summary = TXCP_Summary.createCurrentSummary(format, bd);
	}

	public TXCP_Summary getSummary() {
		return summary;
	}

	@Override
	public String toString() {
		return "TXCPE_ActivityStartedPacket [format=" + format	+ ", summary=" + summary + "]";
	}

}
