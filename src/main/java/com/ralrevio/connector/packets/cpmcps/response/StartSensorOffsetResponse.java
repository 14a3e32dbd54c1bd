/*
 * Holds the result of a sensor offset compensation request. On success it reads the strain ticks
 * as an unsigned 16-bit value from bytes 3 and 4, and the temperature from byte 5 as 0 to 255.
 */
package com.ralrevio.connector.packets.cpmcps.response;

import app.wahoo.listeners.ManualZeroResult;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.ByteUtils;

public class StartSensorOffsetResponse extends CPMCPSR_Packet implements ManualZeroResult {
    
    private final int strainTicks;

    private final int temperature;

	public StartSensorOffsetResponse(CPMCPSR_RspCode rspCode, byte[] bytes) {
		super(Packet.Type.CPMCPSR_StartSensorOffsetPacket, rspCode);

        if (isSuccess()) {
            strainTicks = ByteUtils.toUnsignedShort(bytes[3], bytes[4]);
            temperature = ByteUtils.toUnsigned(bytes[5]);
        } else {
            // Any code other than success sets both fields to -1 and leaves the payload bytes
            // unread.
            strainTicks = -1;
            temperature = -1;
        }
	}

	@Override
	public String toString() {
		return "CPMCPSR_StartSensorOffsetPacket [" + 
				"strainTicks=" + strainTicks + ", " +
                "temperatureDegC=" + temperature + ", " +
				"getRspCode()=" + getRspCode() + 
				"]";
	}
}
