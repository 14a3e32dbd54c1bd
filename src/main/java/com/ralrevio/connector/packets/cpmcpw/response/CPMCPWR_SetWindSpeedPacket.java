/*
 * Wraps the reply to a wind-speed request. It holds nothing beyond the response code, which it
 * passes to the superclass along with this class's Type constant. toString prints that code in
 * brackets after the class name.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import logging.Logger2;

public class CPMCPWR_SetWindSpeedPacket extends CPMCPWR_Packet {

    private static final Logger2 log = new Logger2("CPMCPWR_SetWindSpeedPacket");

    public CPMCPWR_SetWindSpeedPacket(CPMCPWR_RspCode rspCode) {
        super(Type.CPMCPWR_SetWindSpeedPacket, rspCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetWindSpeedPacket [" + getRspCode() + "]";
    }
}
