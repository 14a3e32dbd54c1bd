/*
 * Wraps the raw response to the enable-debug command under its packet type; toString reports only
 * whether it succeeded.
 */
package app.wahoo.fcpr;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.firmware.response.FCPR_Packet;

public class EnableDebugPacket extends FCPR_Packet {

	public EnableDebugPacket(byte[] rspData) {
		super(Packet.Type.FCPR_EnableDebugPacket, rspData);	
	}

	@Override
	public String toString() {
		return "FCPR_EnableDebugPacket [isSuccess()=" + isSuccess() + "]";
	}

}
