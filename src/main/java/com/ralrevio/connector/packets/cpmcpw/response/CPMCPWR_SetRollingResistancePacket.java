/*
 * Wraps the reply to a rolling-resistance request. It keeps only the response code, passed to the
 * superclass with this class's Type constant, and toString reports it.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

public class CPMCPWR_SetRollingResistancePacket extends CPMCPWR_Packet {

    public CPMCPWR_SetRollingResistancePacket(CPMCPWR_RspCode rspCode) {
        super(Type.CPMCPWR_SetRollingResistancePacket, rspCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetRollingResistancePacket [" + getRspCode() + "]";
    }
}
