/*
 * Wraps the reply to a wind-resistance request. The response code is stored by the superclass
 * under this class's own Type constant, and toString reports that code.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

public class CPMCPWR_SetWindResistancePacket extends CPMCPWR_Packet {

    public CPMCPWR_SetWindResistancePacket(CPMCPWR_RspCode rspCode) {
        super(Type.CPMCPWR_SetWindResistancePacket, rspCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetWindResistancePacket [" + getRspCode() + "]";
    }
}
