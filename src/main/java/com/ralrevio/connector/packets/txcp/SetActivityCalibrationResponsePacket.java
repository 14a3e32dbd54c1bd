/*
 * Builds a request that writes one part of an activity's calibration and parses the reply, which
 * carries the activity type and a part number.
 */
package com.ralrevio.connector.packets.txcp;

import app.wahoo.codec.ByteDecoder;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.packets.Packet;

public class SetActivityCalibrationResponsePacket extends TXCPR_Packet {
	
	private final ActivityType activityType;
	
	private final int part;
	
	public SetActivityCalibrationResponsePacket(TXCP_RspCode rspCode, ByteDecoder decoder) {
		super(Packet.Type.TXCPR_SetActivityCalibrationPacket, rspCode);
		// Both bytes are read whatever the response code.
		activityType = ActivityType.fromCodeOrThrow(decoder.readUnsignedByte());
		part = decoder.readUnsignedByte();
	}

	public static byte[] encodeRequest(ActivityType activityType, int part, byte[] data) {
		// Each part carries 1 to 15 data bytes; an empty or longer array is rejected before
		// anything is built.
		if (data.length < 1 || data.length > 15)
			throw new IllegalArgumentException("TXCPR_SetActivityCalibrationPacket.encodeRequest() data must be between 1-15 bytes long (inclusive)");
		
		// The layout is the opcode, the type code, the part, then the data. Example: 4 data bytes
		// give a 7-byte request.
		byte result[] = new byte[3+data.length];
		result[0] = TXCP_Packet.TXCP_OpCode.SetActivityCalibration.getCode();
		result[1] = activityType.getCode();
		// Only the low 8 bits of part are kept, so a part of 256 would encode as 0.
		result[2] = (byte) part;
		int index = 3;
		for (byte b : data) {
			result[index++] = b;
		}
		
		return result;
	}

	@Override
	public String toString() {
		return "TXCPR_SetActivityCalibrationPacket [activityType=" + activityType + ", part=" + part
				+ ", getRspCode()=" + getRspCode() + "]";
	}
	
	public ActivityType getActivityType() {
		return activityType;
	}	

}
