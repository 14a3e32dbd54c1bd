/*
 * Holds the reply to a calibration read. The activity type and part number are parsed for every
 * response code, and the calibration bytes are read only on success.
 */
package com.ralrevio.connector.packets.txcp;

import app.wahoo.codec.ByteDecoder;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

public class GetActivityCalibrationResponsePacket extends TXCPR_Packet {
	
	private final ActivityType activityType;
	
	private final int part;

	private final byte[] data;

	public GetActivityCalibrationResponsePacket(TXCP_RspCode rspCode, ByteDecoder decoder) {
		super(Packet.Type.TXCPR_GetActivityCalibrationPacket, rspCode);
		// The type and the part are both read before the success check, whatever the response
		// code.
		activityType = ActivityType.fromCodeOrThrow(decoder.readUnsignedByte());
		part = decoder.readUnsignedByte();
		
		if (isSuccess()) {
			// Every byte left after the part number becomes the calibration data; on failure the
			// data is null.
			data = decoder.copyRemaining();
		} else {
			data = null;
		}
	}
	
	@Override
	public String toString() {
		return "TXCPR_GetActivityCalibrationPacket [activityType=" + activityType + ", part=" + part + ", data="
				+ Arrays.toString(data) + ", getRspCode()=" + getRspCode() + "]";
	}
	
	public ActivityType getActivityType() {
		return activityType;
	}

	/**
	 * Returns the stored array itself rather than a copy, and returns null after a failed request.
	 */
	public byte[] getData() {
		return data;
	}

}
