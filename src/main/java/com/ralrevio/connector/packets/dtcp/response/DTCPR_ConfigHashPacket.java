/*
 * Response to the config-hash command that keeps only the response code handed in; the payload
 * bytes are not read.
 */
package com.ralrevio.connector.packets.dtcp.response;

public class DTCPR_ConfigHashPacket extends DTCPR_Packet {

    public DTCPR_ConfigHashPacket(byte[] bytes, RspCode rspCode) {
        super(Type.DTCPR_ConfigHashPacket, rspCode);
    }

    @Override
    public String toString() {
        return "DTCPR_ConfigHashPacket [getRspCode()=" + getRspCode() + "]";
    }

}
