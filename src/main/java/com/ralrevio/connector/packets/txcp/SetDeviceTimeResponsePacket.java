/*
 * Builds the request that sets the device clock, and holds the reply to it, which keeps only the
 * response code.
 */
package com.ralrevio.connector.packets.txcp;

import app.units.Timestamp;
import app.wahoo.codec.ByteDecoder;
import com.ralrevio.connector.packets.Packet;

public class SetDeviceTimeResponsePacket extends TXCPR_Packet {

	public static byte[] encodeRequest(Timestamp timestamp) {
		long time = (long) timestamp.getSeconds();
		// The buffer is 10 bytes long, but only the opcode and four time bytes are written, so
		// bytes 5 to 9 stay zero, as Java initialises arrays that way.
		byte result[] = new byte[10];
		result[0] = TXCP_Packet.TXCP_OpCode.SetDeviceTime.getCode();
		// Seconds are stored little-endian, lowest byte first, and any bits above 32 are dropped.
		result[1] = (byte) time;
		result[2] = (byte) (time >> 8);
		result[3] = (byte) (time >> 16);
		result[4] = (byte) (time >> 24);		
		return result;
	}

	public SetDeviceTimeResponsePacket(TXCP_RspCode rspCode, ByteDecoder decoder ) {
		super(Packet.Type.TXCPR_SetDeviceTimePacket, rspCode);
	}
	
	@Override
	public String toString() {
		return "TXCPR_SetDeviceTimePacket [getRspCode()=" + getRspCode() + "]";
	}

}
