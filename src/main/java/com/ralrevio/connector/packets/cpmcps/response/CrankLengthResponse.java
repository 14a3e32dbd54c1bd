/*
 * Decodes the reply to a crank length request into millimetres. It reads an unsigned 16-bit value
 * from bytes 3 and 4, but only when the response reports success.
 */
package com.ralrevio.connector.packets.cpmcps.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.ByteUtils;

public class CrankLengthResponse extends CPMCPSR_Packet {
    
    private final double crankLength;

    public CrankLengthResponse(CPMCPSR_RspCode rspCode, byte[] bytes) {
        super(Packet.Type.CPMCPSR_GetCrankLengthPacket, rspCode);

        if (isSuccess()) {
            final int value = ByteUtils.toUnsignedShort(bytes[3], bytes[4]);
            // The raw value is in half millimetres, e.g. 345 gives 172.5.
            this.crankLength = value / 2.0d;
        } else {
            // -1 marks a failed request, and getCrankLength returns it unchanged, so callers
            // should check isSuccess or the sign first.
            this.crankLength = -1;
        }
    }
    
    public double getCrankLength() {
        return crankLength;
    }

    ////////////////////////////////////////////////////////////////
    
	@Override
	public String toString() {
		return "CPMCPSR_RequestCrankLengthPacket [" + 
				"crankLengthMilliMeters=" + crankLength + ", " +
				"getRspCode()=" + getRspCode() + 
				"]";
	}
}
