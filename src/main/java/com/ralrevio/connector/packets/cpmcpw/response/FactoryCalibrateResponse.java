/*
 * Holds the strain tick count returned for a factory calibration command.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.ByteUtils;

public class FactoryCalibrateResponse extends CPMCPWR_Packet {

    private final int strainTicks;

    public FactoryCalibrateResponse(CPMCPWR_Packet.CPMCPWR_RspCode rspCode, byte[] bytes) {
        super(Packet.Type.CPMCPWR_FactoryCalibratePacket, rspCode);
        // Bytes 3 and 4 are read as an unsigned 16-bit value whatever the result code, so the
        // array needs at least five bytes even for a failure.
        strainTicks = ByteUtils.toUnsignedShort(bytes[3], bytes[4]);
    }

    public int getStrainTicks() {
        return strainTicks;
    }

    @Override
    public String toString() {
        return "CPMCPWR_FactoryCalibratePacket [" +
                "mStrainTicks=" + strainTicks + ", " +
                "getResponseCode()=" + getRspCode() +
                "]";
    }
}
