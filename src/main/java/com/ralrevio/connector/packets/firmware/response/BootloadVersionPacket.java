/*
 * Holds the four bootloader version bytes from a GET_BOOTLOAD_VERSION response, or zeros if the
 * response reported failure.
 */
package com.ralrevio.connector.packets.firmware.response;

import com.ralrevio.connector.packets.Packet;

public class BootloadVersionPacket extends FCPR_Packet {
	
	private byte tiBslApi;
	private byte memoryMap;
	private byte command;
	private byte bootLoader;

	public BootloadVersionPacket(byte[] payload) {
		super(Packet.Type.FCPR_BootloadVersionPacket, payload);
		
		// The version bytes are read only on success, which then needs a payload of at least 6
		// bytes: op code, response code, then the four fields at indexes 2 to 5.
		if (isSuccess()) {
			tiBslApi = payload[2];
			memoryMap = payload[3];
			command = payload[4];
			bootLoader = payload[5];
		}
		else {
			tiBslApi = 0;
			memoryMap = 0;
			command = 0;
			bootLoader = 0;
		}
	}
	
	@Override
	public String toString() {
		return "FCPR_BootloadVersionPacket [ti_bsl_api=" + tiBslApi + ", memory_map="
				+ memoryMap + ", command=" + command + ", boot_loader="
				+ bootLoader + ", getRspCode()=" + getRspCode() + "]";
	}

}
