/*
 * Response to the receive-firmware-image command; the base constructor decodes its status from the
 * second byte and no payload beyond that is read, so success is checked through isSuccess.
 */
package com.ralrevio.connector.packets.dfu.response;

/**
 Format- Response CODE:
 
 Field | Size | Value
 -----------|-----------|------------
 OpCode | [0] 1 octet | DFUCP_OpCode.RECEIVE_FIRMWARE_IMAGE
 Response value | [1] 1 octet | Success or Error Code
 */

public class DFUCPR_ReceiveFirmwareImagePacket extends DFUCPR_Packet {
    // -------------------------------------------------------------------------------------------------------------

    public static byte getOpCode() {
        // Exposes the opcode byte statically so callers can match a first byte to this response
        // type.
        return DFUCP_OpCode.RECEIVE_FIRMWARE_IMAGE.getCode();
    }

    // -------------------------------------------------------------------------------------------------------------

    public DFUCPR_ReceiveFirmwareImagePacket(byte[] bytes) {
        super(Type.DFUCPR_RecieveFirmwareImagePacket, bytes);
    }

    @Override
    public String toString() {
        return "DFUCPR_RecieveFirmwareImagePacket [getRspCode()=" + getRspCode() + "]";
    }
}
