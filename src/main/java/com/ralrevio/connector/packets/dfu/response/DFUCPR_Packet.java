/*
 * Base for firmware-update responses. fromBytes picks a subclass by the opcode in the first byte.
 * Each subclass's constructor calls this class's constructor, which decodes the second byte into a
 * response code. Subclasses that carry more data, like the received-size report, read further
 * bytes only when isSuccess holds. Opcodes without a response class are logged and give null.
 */
package com.ralrevio.connector.packets.dfu.response;

import com.ralrevio.connector.packets.dfu.DFUCP_Packet;

import logging.Logger2;

public abstract class DFUCPR_Packet extends DFUCP_Packet {
    private static final Logger2 LOG = new Logger2("DFUCPR_Packet");

    // -------------------------------------------------------------------------------------------------------------

    public static enum DFUCPR_RspCode {
        CRC_ERROR(0x05),
        INVALID_STATE(0x02),
        NOT_SUPPORTED(0x03),
        NULL(0x00),
        OPERATION_FAILED(0x06),
        SIZE_EXCEEDS_LIMIT(0x04),
        SUCCESS(0x01),
        /**
         * 0xFF narrows to the byte -1; fromCode compares bytes, so an incoming 0xFF still matches
         * this entry.
         */
        UNSPECIFIED_ERROR(0xFF),
        ;

        private static final DFUCPR_RspCode[] vals = DFUCPR_RspCode.values();

        private final byte code;

        private DFUCPR_RspCode(int code) {
            this.code = (byte) code;
        }

        /**
         * Unknown values map to UNSPECIFIED_ERROR, so an unrecognized code is treated as a
         * failure; a zero byte maps to NULL, which isSuccess also rejects.
         */
        public static DFUCPR_RspCode fromCode(byte code) {
            for (DFUCPR_RspCode val : vals) {
                if (val.getCode() == code) {
                    return val;
                }
            }

            return UNSPECIFIED_ERROR;
        }

        public byte getCode() {
            return this.code;
        }
    }


    private final DFUCPR_RspCode rspCode;

    public DFUCPR_Packet(Type type, byte[] bytes) {
        super(type);

        // This reads bytes[1] unconditionally, so every response passed in must hold at least two
        // bytes or it throws ArrayIndexOutOfBoundsException.
        rspCode = DFUCPR_RspCode.fromCode(bytes[1]);
    }

    public DFUCPR_RspCode getRspCode() {
        return rspCode;
    }

    public boolean isSuccess() {
        return (rspCode == DFUCPR_RspCode.SUCCESS);
    }

    // -------------------------------------------------------------------------------------------------------------

    public static DFUCPR_Packet fromBytes(byte[] bytes) {
        final DFUCP_OpCode dfucpOpCode = DFUCP_OpCode.fromCode(bytes[0]);

        switch (dfucpOpCode) {
            case START_DFU:
                return new DFUCPR_StartDfuPacket(bytes);

            case INIT_DFU_PARAMS:
                return new DFUCPR_InitDfuParamsPacket(bytes);

            case RECEIVE_FIRMWARE_IMAGE:
                return new DFUCPR_ReceiveFirmwareImagePacket(bytes);

            case VALIDATE_FIRMWARE:
                return new DFUCPR_ValidateFirmwarePacket(bytes);

            case REPORT_RECEIVED_SIZE:
                return new DFUCPR_ReportReceivedSizePacket(bytes);

            case NULL:
            case ACTIVATE_AND_RESET:
            case RESET_SYSTEM:
            case RESPONSE_CODE:
            case RECEIPT_NOTIFICATION:
            case RECEIPT_NOTIFICATION_REQUEST:
            case REQUEST_PRODUCT_ID:
            case EXIT_DFU:
            case HARD_RESET:
            default:
                LOG.d("create unexpected FCPR op code", dfucpOpCode);
                return null;
        }
    }
}
