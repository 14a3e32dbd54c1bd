/*
 * Response to END_TRANSFER that carries only the op code and response code decoded by FCPR_Packet.
 */
package com.ralrevio.connector.packets.firmware.response;

import com.ralrevio.connector.packets.Packet;

public class EndTransferPacket extends FCPR_Packet {

	public EndTransferPacket(byte[] payload) {
		super(Packet.Type.FCPR_EndTransferPacket, payload);
	}

	@Override
	public String toString() {
		return "FCPR_EndTransferPacket [getRspCode()=" + getRspCode() + "]";
	}

}
