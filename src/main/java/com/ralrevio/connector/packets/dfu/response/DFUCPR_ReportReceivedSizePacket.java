package com.ralrevio.connector.packets.dfu.response;

import app.wahoo.codec.ByteUtils;

/**
 Format- Response CODE:
 
 Field | Size | Value
 -----------|-----------|------------
 OpCode | [0] 1 octet | DFUCP_OpCode.REPORT_RECEIVED_SIZE
 Response value | [1] 1 octet | Success or Error Code
 Image Size (if successful)| [2-5] 4 octet | 32-bit unsigned int LE
 */

public class DFUCPR_ReportReceivedSizePacket extends DFUCPR_Packet {

    /**
     * A long holds the full unsigned 32-bit range, so the -1 sentinel cannot clash with a real
     * size.
     */
    private final long reportedImageSize;

    // -------------------------------------------------------------------------------------------------------------

    public DFUCPR_ReportReceivedSizePacket(byte[] bytes) {
        super(Type.DFUCPR_ReportReceivedSizePacket, bytes);

        if (isSuccess()) {
            // Little-endian bytes 2-5; for example 00 10 00 00 gives 4096. Success responses must
            // hold 6 bytes.
            reportedImageSize = ByteUtils.toUnsignedInt32LittleEndian(bytes[2], bytes[3], bytes[4], bytes[5]);
        } else {
            // -1 marks a failed response that carries no size.
            reportedImageSize = -1;
        }
    }

    @Override
    public String toString() {
        return "DFUCPR_ReportReceivedSizePacket [mReportedImageSize=" + reportedImageSize + ", getRspCode()=" + getRspCode() + "]";
    }
}
