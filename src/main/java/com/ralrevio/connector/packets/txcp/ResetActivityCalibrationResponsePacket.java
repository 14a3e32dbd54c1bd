/*
 * Builds a request to reset the calibration of one activity type and parses the reply, which
 * carries an activity type byte.
 */
package com.ralrevio.connector.packets.txcp;

import app.wahoo.codec.ByteDecoder;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.packets.Packet;

public class ResetActivityCalibrationResponsePacket extends TXCPR_Packet {
	
	private final ActivityType activityType;
	
	public ResetActivityCalibrationResponsePacket(TXCP_RspCode rspCode, ByteDecoder decoder) {
		super(Packet.Type.TXCPR_ResetActivityCalibrationPacket, rspCode);
		// The type byte is read without checking the response code, and the code goes through
		// fromCodeOrThrow.
		activityType = ActivityType.fromCodeOrThrow(decoder.readUnsignedByte());
	}

	/**
	 * Produces two bytes: the ResetActivityCalibration opcode, then the code of the given type.
	 */
	public static byte[] encodeRequest(ActivityType activityType) {
		byte result[] = {
				TXCP_Packet.TXCP_OpCode.ResetActivityCalibration.getCode(),
				activityType.getCode()
				};
		return result;
	}

	@Override
	public String toString() {
		return "TXCPR_ResetActivityCalibrationPacket [activityType=" + activityType + ", getRspCode()="
				+ getRspCode() + "]";
	}

	public ActivityType getActivityType() {
		return activityType;
	}

	
}
