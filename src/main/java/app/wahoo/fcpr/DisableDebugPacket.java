/*
 * Wraps the raw response to the disable-debug command under its packet type; toString reports only
 * whether it succeeded.
 */
package app.wahoo.fcpr;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.firmware.response.FCPR_Packet;

public class DisableDebugPacket extends FCPR_Packet {

	public DisableDebugPacket(byte[] rspData) {
		super(Packet.Type.FCPR_DisableDebugPacket, rspData);	
	}

	@Override
	public String toString() {
		return "FCPR_DisableDebugPacket [isSuccess()=" + isSuccess() + "]";
	}

}
