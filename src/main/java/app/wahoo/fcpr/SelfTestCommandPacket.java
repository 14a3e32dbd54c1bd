/*
 * Wraps the raw response to the self-test command under its packet type; toString reports only
 * whether it succeeded.
 */
package app.wahoo.fcpr;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.firmware.response.FCPR_Packet;

public class SelfTestCommandPacket extends FCPR_Packet {

	public SelfTestCommandPacket(byte[] rspData) {
		super(Packet.Type.FCPR_SelfTestCommandPacket, rspData);	
	}

	@Override
	public String toString() {
		return "FCPR_SelfTestCommandPacket [isSuccess()=" + isSuccess() + "]";
	}

}
