/*
 * Builds the request for one recorded activity and parses the reply to it. The start time is
 * always read, while the format byte and activity size arrive only on success. encodeRequest
 * identifies the activity by the start time of its summary, in seconds.
 */
package com.ralrevio.connector.packets.txcp;

import app.units.Timestamp;
import app.wahoo.codec.ByteDecoder;
import app.wahoo.listeners.ValueSource;
import com.ralrevio.connector.packets.Packet;

public class GetActivityResponsePacket extends TXCPR_Packet {
	
	private final Timestamp startTime;
	
	private final int format;

	private final long size;

	public GetActivityResponsePacket(TXCP_RspCode rspCode, ByteDecoder decoder) {
		super(Packet.Type.TXCPR_GetActivityPacket, rspCode);
		// The start time is read whatever the response code, as unsigned 32-bit seconds.
		startTime = Timestamp.fromSeconds(decoder.readUnsignedInt32());
		if (isSuccess()) {
			format = decoder.readUnsignedByte();
			size = decoder.readUnsignedInt32();
			
		} else {
			// -1 in both fields marks a failed request.
			format = -1;
			size = -1;
			
		}
	}
	
	/**
	 * Produces five bytes: the GetActivity opcode, then the timestamp in seconds as little-endian
	 * 32 bits. Example: 0x12345678 s encodes as 78 56 34 12, and the shifts and byte casts drop
	 * any bits above 32.
	 */
	public static byte[] encodeRequest(ValueSource sessionSummary) {
		long unixSeconds = (long) sessionSummary.getTimestamp().getSeconds();
		byte[] result = {
				TXCP_Packet.TXCP_OpCode.GetActivity.getCode(),
				(byte) unixSeconds, (byte) (unixSeconds >> 8), (byte) (unixSeconds >> 16), (byte) (unixSeconds >> 24)			
		};
		return result;
	}
	
	@Override
	public String toString() {
		return "TXCPR_GetActivityPacket [startTime=" + startTime + ", format=" + format + ", size=" + size
				+ ", getRspCode()=" + getRspCode() + "]";
	}

	public int getFormat() {
		return format;
	}

	public long getSize() {
		return size;
	}

	public Timestamp getStartTime() {
		return startTime;
	}

}
