/*
 * Response to the init-DFU-parameters command; it adds nothing to the base class, whose
 * constructor decodes the response code from the second byte, so the byte array needs at least two
 * entries.
 */
package com.ralrevio.connector.packets.dfu.response;

/**
 Format- Response CODE:
 
 Field | Size | Value
 -----------|-----------|------------
 OpCode | [0] 1 octet | DFUCP_OpCode.INIT_DFU_PARAMS 
 Response value | [1] 1 octet | Success or Error Code
 */

public class DFUCPR_InitDfuParamsPacket extends DFUCPR_Packet {
    // -------------------------------------------------------------------------------------------------------------

    public static byte getOpCode() {
        // Lets callers match an incoming first byte against this response type without an
        // instance.
        return DFUCP_OpCode.INIT_DFU_PARAMS.getCode();
    }

    // -------------------------------------------------------------------------------------------------------------

    public DFUCPR_InitDfuParamsPacket(byte[] bytes) {
        super(Type.DFUCPR_InitDfuParamsPacket, bytes);
    }

    @Override
    public String toString() {
        return "DFUCPR_InitDfuParamsPacket [getRspCode()=" + getRspCode() + "]";
    }
}
