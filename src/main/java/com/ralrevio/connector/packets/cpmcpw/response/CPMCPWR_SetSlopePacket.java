/*
 * Wraps the reply to a slope request. The response code and this class's Type constant go to the
 * superclass, and toString prints the code.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

public class CPMCPWR_SetSlopePacket extends CPMCPWR_Packet {

    public CPMCPWR_SetSlopePacket(CPMCPWR_RspCode rspCode) {
        super(Type.CPMCPWR_SetSlopePacket, rspCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetSlopePacket [" + getRspCode() + "]";
    }
}
