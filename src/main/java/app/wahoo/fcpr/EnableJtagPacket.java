/*
 * Wraps the raw response to the enable-JTAG command under its packet type; toString reports only
 * whether it succeeded.
 */
package app.wahoo.fcpr;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.firmware.response.FCPR_Packet;

public class EnableJtagPacket extends FCPR_Packet {

	public EnableJtagPacket(byte[] rspData) {
		super(Packet.Type.FCPR_EnableJTAGPacket, rspData);	
	}

	@Override
	public String toString() {
		return "FCPR_EnableJTAGPacket [isSuccess()=" + isSuccess() + "]";
	}

}
