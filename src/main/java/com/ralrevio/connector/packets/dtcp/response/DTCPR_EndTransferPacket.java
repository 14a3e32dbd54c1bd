package com.ralrevio.connector.packets.dtcp.response;

/**
 Format- END_TRANSFER command request send Response

 Field | Size | Value
 -----------|-----------|------------
 opCode | [0] 1 octet | DTCP_OpCode.END_TRANSFER (7)
 endTransferResponse | [1] 1 octet | RspCode
 */
public class DTCPR_EndTransferPacket extends DTCPR_Packet {

    /**
     * Request layout is the opcode, then transferId as 16-bit little-endian. For example, 0x0102
     * gives 07 02 01. Bits above 16 are dropped.
     */
    public static byte[] buildEndTransfer(int transferId) {
        return new byte[]{
                DTCP_OpCode.END_TRANSFER.getCode(),
                (byte) (transferId),
                (byte) (transferId >> 8),
        };
    }

    public DTCPR_EndTransferPacket(byte[] bytes, RspCode rspCode) {
        super(Type.DTCPR_EndTransferPacket, rspCode);
    }

    @Override
    public String toString() {
        return "DTCPR_EndTransferPacket [getRspCode()=" + getRspCode() + "]";
    }


}
