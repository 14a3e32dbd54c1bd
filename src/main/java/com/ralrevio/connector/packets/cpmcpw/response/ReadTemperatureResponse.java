/*
 * Extracts a single temperature byte from a read temperature reply.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.ByteUtils;

public class ReadTemperatureResponse extends CPMCPWR_Packet {

    private final int temperature;

    public ReadTemperatureResponse(CPMCPWR_Packet.CPMCPWR_RspCode rspCode, byte[] bytes) {
        super(Packet.Type.CPMCPWR_ReadTemperaturePacket, rspCode);
        // Byte 3 is read as unsigned, from 0 to 255, without checking the result code, so a
        // failure reply still needs four bytes.
        temperature = ByteUtils.toUnsigned(bytes[3]);
    }

    public int getTemperature() {
        return temperature;
    }

    @Override
    public String toString() {
        return "CPMCPWR_ReadTemperaturePacket [" +
                "temperature=" + temperature + ", " +
                "getResponseCode()=" + getRspCode() +
                "]";
    }
}
