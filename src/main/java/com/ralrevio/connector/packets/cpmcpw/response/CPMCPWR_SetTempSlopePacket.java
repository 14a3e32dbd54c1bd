/*
 * Wraps the reply to a temp-slope request. The response code is stored by the superclass under
 * this class's Type constant, and toString prints the code.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

public class CPMCPWR_SetTempSlopePacket extends CPMCPWR_Packet {

    public CPMCPWR_SetTempSlopePacket(CPMCPWR_RspCode rspCode) {
        super(Type.CPMCPWR_SetTempSlopePacket, rspCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetTempSlopePacket [" + getRspCode() + "]";
    }
}
