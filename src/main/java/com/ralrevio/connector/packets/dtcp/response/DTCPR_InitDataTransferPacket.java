/*
 * Builds the seven-byte init-data-transfer request for a payload and represents the device's
 * reply, whose status DTCPR_Packet parses and passes in.
 */
package com.ralrevio.connector.packets.dtcp.response;

import checksum.Checksum;

/**
 Format- INIT_DATA_TRANSFER command request send Response

 Field | Size | Value
 -----------|-----------|------------
 opCode | [0] 1 octet | DTCP_OpCode.INIT_DATA_TRANSFER (3)
 initDataTransferResponse | [1] 1 octet | RspCode
 */
public class DTCPR_InitDataTransferPacket extends DTCPR_Packet {

    public static byte[] buildInitDataTransfer(byte[] data) {
        final int dataSize = data.length;
        final int packetSize = 1;
        final int checksumIsLsbMsb = Checksum.checksum(data);
        // Size and checksum each follow as low byte then high byte; a 300-byte payload gives 0x2C,
        // 0x01, and sizes above 65535 keep only their low 16 bits.
        return new byte[]{
                DTCP_OpCode.INIT_DATA_TRANSFER.getCode(),
                packetSize,
                (byte) (dataSize & 0xff),
                (byte) ((dataSize >> 8) & 0xff),
                (byte) (checksumIsLsbMsb),
                (byte) (checksumIsLsbMsb >> 8),
                2,
        };
    }

    public DTCPR_InitDataTransferPacket(byte[] bytes, RspCode rspCode) {
        super(Type.DTCPR_InitDataTransferPacket, rspCode);
    }

    @Override
    public String toString() {
        return "DTCPR_InitDataTransferPacket [getRspCode()=" + getRspCode() + "]";
    }

}
