/*
 * Maps the mode byte in a read mode reply to a BikeTrainerMode.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.capabilities.BikeTrainer.BikeTrainerMode;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.ByteUtils;

public class ReadModeResponse extends CPMCPWR_Packet {

    private final BikeTrainerMode bikeTrainerMode;

    public ReadModeResponse(CPMCPWR_Packet.CPMCPWR_RspCode rspCode, byte[] bytes) {
        super(Packet.Type.CPMCPWR_ReadModePacket, rspCode);

        // Byte 3 is read as unsigned whatever the result code, so its value runs from 0 to 255 and
        // the array needs at least four bytes.
        final int bError = ByteUtils.toUnsigned(bytes[3]);

        // Codes 0 to 5 map in order to NONE, STANDARD, ERG, SIM, RESISTANCE and FTP; for example,
        // a byte of 2 yields ERG.
        switch (bError) {
            case 0:
                bikeTrainerMode = BikeTrainerMode.NONE;
                break;
            case 1:
                bikeTrainerMode = BikeTrainerMode.STANDARD;
                break;
            case 2:
                bikeTrainerMode = BikeTrainerMode.ERG;
                break;
            case 3:
                bikeTrainerMode = BikeTrainerMode.SIM;
                break;
            case 4:
                bikeTrainerMode = BikeTrainerMode.RESISTANCE;
                break;
            case 5:
                bikeTrainerMode = BikeTrainerMode.FTP;
                break;
            default:
                // Any code above 5 leaves the mode null, so callers of getBikeTrainerMode must
                // handle null.
                bikeTrainerMode = null;
                break;
        }
    }

    @Override
    public String toString() {
        return "CPMCPWR_ReadModePacket [" +
                "bikeTrainerMode=" + bikeTrainerMode + ", " +
                "getResponseCode()=" + getRspCode() +
                "]";
    }

    public BikeTrainerMode getBikeTrainerMode() {
        return bikeTrainerMode;
    }
}
