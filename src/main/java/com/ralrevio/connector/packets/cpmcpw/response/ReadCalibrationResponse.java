/*
 * Decodes stored calibration values from a read calibration reply, and builds the matching request
 * bytes.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import app.wahoo.codec.ByteUtils;
import app.wahoo.listeners.CalibrationResult;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet;

public class ReadCalibrationResponse extends CPMCPWR_Packet implements CalibrationResult {

    /**
     * Kept as the raw value so that toString can show it beside the scaled strainGaugeSlope.
     */
    private final int slope;
    private final double strainGaugeSlope;

    private final double temperatureSlope;

    private final int dpot;

    public ReadCalibrationResponse(CPMCPWR_Packet.CPMCPWR_RspCode rspCode, byte[] bytes) {
        super(Packet.Type.CPMCPWR_ReadCalibrationPacket, rspCode);
        // Every field is read regardless of the result code, so the array needs at least eight
        // bytes.
        slope = ByteUtils.toUnsignedShortLittleEndian(bytes[3], bytes[4]);
        // The raw unsigned little-endian slope is scaled by 2e-6; for example, 5000 gives 0.01.
        strainGaugeSlope = slope * 2e-6;
        // signed 16-bit value in thousandths, ranges from -32.768 to 32.767
        temperatureSlope = ByteUtils.toSignedShortLittleEndian(bytes[5], bytes[6]) / 1000.0d;
        // A single unsigned byte, from 0 to 255.
        dpot = ByteUtils.toUnsigned(bytes[7]);
    }

    /**
     * The byte casts drop any bits above 16, so slope 0x1234 encodes as op code 0x09 followed by
     * 0x34 and 0x12.
     */
    public static byte[] encodeRequest(int slope) {
        // op code followed by the slope as little-endian 16 bits
        return new byte[]{CPMCPW_Packet.CPMCPW_OpCode.READ_CALIBRATION.getCode(), (byte) slope, (byte) (slope >> 8),};
    }

    public double getTemperatureSlope() {
        return temperatureSlope;
    }

    public double getStrainGaugeSlope() {
        return strainGaugeSlope;
    }

    public int getDpot() {
        return dpot;
    }

    @Override
    public String toString() {
        return "CPMCPWR_ReadCalibrationPacket [" +
                "slope=" + slope + ", " +
                "strainGaugeSlope=" + strainGaugeSlope + ", " +
                "temperatureSlope=" + temperatureSlope + ", " +
                "dpot=" + dpot  +
                "]";
    }
}
