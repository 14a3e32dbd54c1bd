/*
 * Wraps the reply to a resistance-mode request. It keeps only the response code, which it hands to
 * the superclass together with its own Type constant, and toString prints that code.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

public class CPMCPWR_SetResistanceModePacket extends CPMCPWR_Packet {

    public CPMCPWR_SetResistanceModePacket(CPMCPWR_RspCode rspCode) {
        super(Type.CPMCPWR_SetResistanceModePacket, rspCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetResistanceModePacket [" + getRspCode() + "]";
    }
    
}
