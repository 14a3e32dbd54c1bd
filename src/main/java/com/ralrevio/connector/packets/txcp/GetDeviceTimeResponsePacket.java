/*
 * Holds the device clock from a time query, read on success as unsigned 32-bit seconds into a
 * Timestamp.
 */
package com.ralrevio.connector.packets.txcp;

import app.units.Timestamp;
import app.wahoo.codec.ByteDecoder;
import com.ralrevio.connector.packets.Packet;

public class GetDeviceTimeResponsePacket extends TXCPR_Packet {
	
	private final Timestamp deviceTime;

	public GetDeviceTimeResponsePacket(TXCP_RspCode rspCode, ByteDecoder decoder) {
		super(Packet.Type.TXCPR_GetDeviceTimePacket, rspCode);
		if (isSuccess()) {
			deviceTime = Timestamp.fromSeconds(decoder.readUnsignedInt32());
		} else {
			// The time is null after a failed request, and toString then prints null for it.
			deviceTime = null;
		}
	}

	@Override
	public String toString() {
		return "TXCPR_GetDeviceTimePacket [deviceTime=" + deviceTime + ", getRspCode()=" + getRspCode() + "]";
	}

}
