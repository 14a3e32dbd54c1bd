/*
 * Holds the reply to an activity-type query, turning the single type byte into an ActivityType
 * whatever the response code.
 */
package com.ralrevio.connector.packets.txcp;

import app.wahoo.codec.ByteDecoder;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.packets.Packet;

public class GetActivityTypeResponsePacket extends TXCPR_Packet {
	
	private final ActivityType activityType;

	public GetActivityTypeResponsePacket(TXCP_RspCode rspCode, ByteDecoder decoder) {
		super(Packet.Type.TXCPR_GetActivityTypePacket, rspCode);
		// The byte is converted through fromCodeOrThrow with no success check first.
		activityType = ActivityType.fromCodeOrThrow(decoder.readUnsignedByte());
	}
	
	/**
	 * Static, so the GetActivityType opcode can be fetched from the shared table without an
	 * instance.
	 */
	public static byte getOpCode() {
		return TXCP_Packet.TXCP_OpCode.GetActivityType.getCode();
	}

	@Override
	public String toString() {
		return "TXCPR_GetActivityTypePacket [activityType=" + activityType + ", getRspCode()=" + getRspCode() + "]";
	}

	public ActivityType getActivityType() {
		return activityType;
	}

}
