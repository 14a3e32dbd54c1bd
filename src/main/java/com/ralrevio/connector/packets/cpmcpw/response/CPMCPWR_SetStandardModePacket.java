/*
 * Wraps the reply to a standard-mode request. The response code is stored by the superclass under
 * this class's Type constant, and toString prints the code.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

public class CPMCPWR_SetStandardModePacket extends CPMCPWR_Packet {

    public CPMCPWR_SetStandardModePacket(CPMCPWR_RspCode rspCode) {
        super(Type.CPMCPWR_SetStandardModePacket, rspCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetStandardModePacket [" + getRspCode() + "]";
    }
}
