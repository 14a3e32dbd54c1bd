/*
 * Acknowledges a start spindown command; only the result code from byte 1 is kept, and toString
 * prints it.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.packets.Packet;

public class InitSpindownResponse extends CPMCPWR_Packet {

	public InitSpindownResponse(CPMCPWR_RspCode rspCode) {
		super(Packet.Type.CPMCPWR_InitSpindownPacket, rspCode);
	}

	@Override
	public String toString() {
		return "CPMCPWR_InitSpindownPacket [" + 
				getRspCode() + 
				"]";
	}
}
