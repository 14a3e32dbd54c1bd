/*
 * Represents the reply to the enable radio command and keeps only the result code passed in by
 * CPMCPWR_Packet.create.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.packets.Packet;

public class EnableAntRadioResponse extends CPMCPWR_Packet {
    
    public EnableAntRadioResponse(CPMCPWR_Packet.CPMCPWR_RspCode rspCode) {
		super(Packet.Type.CPMCPWR_EnableAntRadioPacket, rspCode);
	}

	@Override
	public String toString() {
		return "CPMCPWR_EnableAntRadioPacket [" + 
				"getRspCode()=" + getRspCode() + 
				"]";
	}
}
