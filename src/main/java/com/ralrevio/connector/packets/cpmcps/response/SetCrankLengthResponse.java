/*
 * Wraps the reply to a set crank length command, which carries only the result code that
 * CPMCPSR_Packet.create decoded.
 */
package com.ralrevio.connector.packets.cpmcps.response;

import com.ralrevio.connector.packets.Packet;

public class SetCrankLengthResponse extends CPMCPSR_Packet {

	public SetCrankLengthResponse(CPMCPSR_RspCode rspCode) {
		super(Packet.Type.CPMCPSR_SetCrankLengthPacket, rspCode);
	}

	@Override
	public String toString() {
		return "CPMCPSR_SetCrankLengthPacket [" + 
				"getRspCode()=" + getRspCode() + 
				"]";
	}
}
