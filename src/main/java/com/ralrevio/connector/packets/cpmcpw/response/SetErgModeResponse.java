/*
 * Wraps the reply to a set ERG mode command, which has no payload, so only the decoded result code
 * is kept.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.packets.Packet;

public class SetErgModeResponse extends CPMCPWR_Packet {

    public SetErgModeResponse(CPMCPWR_Packet.CPMCPWR_RspCode rspCode) {
        super(Packet.Type.CPMCPWR_SetErgModePacket, rspCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetErgModePacket [" + getRspCode() + "]";
    }
}
