/*
 * Wraps the raw response to the disable-JTAG command under its packet type; toString reports only
 * whether it succeeded.
 */
package app.wahoo.fcpr;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.firmware.response.FCPR_Packet;

public class DisableJtagPacket extends FCPR_Packet {

	public DisableJtagPacket(byte[] rspData) {
		super(Packet.Type.FCPR_DisableJTAGPacket, rspData);	
	}

	@Override
	public String toString() {
		return "FCPR_DisableJTAGPacket [isSuccess()=" + isSuccess() + "]";
	}

}
