/*
 * Builds a request to switch the activity type and parses the reply, which carries both the
 * requested type and the type actually in effect.
 */
package com.ralrevio.connector.packets.txcp;

import app.wahoo.codec.ByteDecoder;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.packets.Packet;

public class SetActivityTypeResponsePacket extends TXCPR_Packet {
	
	private final ActivityType requestedActivityType;
	
	private final ActivityType actualActivityType;
	
	public SetActivityTypeResponsePacket(TXCP_RspCode rspCode, ByteDecoder decoder) {
		super(Packet.Type.TXCPR_SetActivityTypePacket, rspCode);
		// The requested type comes first, then the actual type, and both are read without checking
		// the response code.
		requestedActivityType = ActivityType.fromCodeOrThrow(decoder.readUnsignedByte());
		actualActivityType = ActivityType.fromCodeOrThrow(decoder.readUnsignedByte());
	}

	/**
	 * Produces two bytes: the SetActivityType opcode, then the code of the given type.
	 */
	public static byte[] encodeRequest(ActivityType activityType) {
		byte result[] = {
				TXCP_Packet.TXCP_OpCode.SetActivityType.getCode(),
				activityType.getCode()
				};
		return result;
	}

	@Override
	public String toString() {
		return "TXCPR_SetActivityTypePacket [requestedActivityType=" + requestedActivityType + ", actualActivityType="
				+ actualActivityType + ", getRspCode()=" + getRspCode() + "]";
	}

	public ActivityType getActualActivityType() {
		return actualActivityType;
	}

	public ActivityType getRequestedActivityType() {
		return requestedActivityType;
	}
	
}
