/*
 * Wraps the reply to a test-op request. The response code and this class's Type constant go to the
 * superclass, and toString prints the code.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

public class CPMCPWR_TestOpPacket extends CPMCPWR_Packet {

    public CPMCPWR_TestOpPacket(CPMCPWR_RspCode rspCode) {
        super(Type.CPMCPWR_TestOpPacket, rspCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_TestOpPacket [" + getRspCode() + "]";
    }
}
