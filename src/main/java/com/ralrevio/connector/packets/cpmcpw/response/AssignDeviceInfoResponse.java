/*
 * Carries the reply to an assign device info command; only the result code is kept, and toString
 * shows it.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.packets.Packet;

public class AssignDeviceInfoResponse extends CPMCPWR_Packet {

    public AssignDeviceInfoResponse(CPMCPWR_RspCode rspCode) {
        super(Packet.Type.CPMCPWR_AssignDeviceInfoPacket, rspCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_AssignDeviceInfoPacket [" + getRspCode() + "]";
    }
}
