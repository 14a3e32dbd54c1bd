/*
 * Wraps the reply to a sim-mode request. The response code and this class's Type constant go to
 * the superclass, and toString prints the code.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

public class CPMCPWR_SetSimModePacket extends CPMCPWR_Packet {

    public CPMCPWR_SetSimModePacket(CPMCPWR_RspCode rspCode) {
        super(Type.CPMCPWR_SetSimModePacket, rspCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetSimModePacket [" + getRspCode() + "]";
    }
}
