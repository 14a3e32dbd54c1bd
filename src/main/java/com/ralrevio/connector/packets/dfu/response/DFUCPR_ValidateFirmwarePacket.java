/*
 * Response to the validate-firmware command; it carries only the status byte, which the base
 * constructor decodes from index 1, so a failed validation is seen through getRspCode.
 */
package com.ralrevio.connector.packets.dfu.response;

/**
 Format- Response CODE:
 
 Field | Size | Value
 -----------|-----------|------------
 OpCode | [0] 1 octet | DFUCP_OpCode.VALIDATE_FIRMWARE
 Response value | [1] 1 octet | Success or Error Code
 */

public class DFUCPR_ValidateFirmwarePacket extends DFUCPR_Packet {
    // -------------------------------------------------------------------------------------------------------------

    public static byte getOpCode() {
        // Static accessor so the opcode can be compared without building a packet.
        return DFUCP_OpCode.VALIDATE_FIRMWARE.getCode();
    }

    // -------------------------------------------------------------------------------------------------------------

    public DFUCPR_ValidateFirmwarePacket(byte[] bytes) {
        super(Type.DFUCPR_ValidateFirmwarePacket, bytes);
    }

    @Override
    public String toString() {
        return "DFUCPR_ValidateFirmwarePacket [getRspCode()=" + getRspCode() + "]";
    }
}
