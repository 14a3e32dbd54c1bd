/*
 * Wraps the reply to a set grade command and holds only the result code that create decoded from
 * byte 1.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.packets.Packet;

public class SetGradeResponse extends CPMCPWR_Packet {

    public SetGradeResponse(CPMCPWR_Packet.CPMCPWR_RspCode rspCode) {
        super(Packet.Type.CPMCPWR_SetGradePacket, rspCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetGradePacket [" + getRspCode() + "]";
    }
}
