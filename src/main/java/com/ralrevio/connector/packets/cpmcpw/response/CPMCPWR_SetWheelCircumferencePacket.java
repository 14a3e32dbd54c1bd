/*
 * Wraps the reply to a wheel-circumference request. The response code is stored by the superclass
 * under this class's own Type constant, and toString reports that code.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

public class CPMCPWR_SetWheelCircumferencePacket extends CPMCPWR_Packet {

    public CPMCPWR_SetWheelCircumferencePacket(CPMCPWR_RspCode rspCode) {
        super(Type.CPMCPWR_SetWheelCircumferencePacket, rspCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetWheelCircumferencePacket [" + getRspCode() + "]";
    }
}
