/*
 * Wraps the raw response to the command that switches the device into DFU mode; toString reports
 * only whether it succeeded.
 */
package app.wahoo.fcpr;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.firmware.response.FCPR_Packet;

public class GoToNordicDfuModePacket extends FCPR_Packet {

	public GoToNordicDfuModePacket(byte[] rspData) {
		super(Packet.Type.FCPR_GoToNordicDfuModePacket, rspData);	
	}

	@Override
	public String toString() {
		return "FCPR_GoToNordicDfuModePacket [isSuccess()=" + isSuccess() + "]";
	}

}
