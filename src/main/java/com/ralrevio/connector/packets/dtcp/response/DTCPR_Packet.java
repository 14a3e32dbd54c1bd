/*
 * Base for data-transfer responses. fromBytes reads the answered opcode from the first byte and
 * the status from the second. It then hands the decoded RspCode to the matching subclass
 * constructor, so subclasses only store it. Opcodes without a response class, including codes
 * missing from the opcode table, are logged and give null.
 */
package com.ralrevio.connector.packets.dtcp.response;

import android.util.SparseArray;

import com.ralrevio.connector.packets.dtcp.DTCP_Packet;

import logging.Logger2;

public abstract class DTCPR_Packet extends DTCP_Packet {

    static enum RspCode {
        RESERVED(0x00),
        SUCCESS(0x01),
        UNSPECIFIED_ERROR(0x02),
        INIT_DATA_TRANSFER_FAILED(0x03),
        WRONG_STATE(0x04),
        OPCODE_NOT_SUPPORTED(0x05),
        NOT_READY(0x06),
        ENABLE_DEBUG_FAILED(0x07),
        ;

        private final byte code;

        private RspCode(int code) {
            this.code = (byte) code;
        }

        private static final SparseArray<RspCode> BY_CODE = new SparseArray<>();
        static {
            RspCode[] values = RspCode.values();
            for (RspCode rspCode : values) {
                BY_CODE.put(rspCode.getCode(), rspCode);
            }
        }

        public byte getCode() {
            return this.code;
        }

        /**
         * Codes outside the table become UNSPECIFIED_ERROR, so a status never comes back null;
         * only 0x01 makes isSuccess true, and 0x00 maps to RESERVED.
         */
        public static RspCode fromCode(byte code) {
            RspCode rspCode = BY_CODE.get(code);
            return rspCode == null ? RspCode.UNSPECIFIED_ERROR : rspCode;
        }
    }

    // -------------------------------------------------------------------------------------------------------------

    private final RspCode rspCode;

    protected DTCPR_Packet(Type type, RspCode rspCode) {
        super(type);
        this.rspCode = rspCode;
    }

    public RspCode getRspCode() {
        return rspCode;
    }

    public boolean isSuccess() {
        return (rspCode == RspCode.SUCCESS);
    }

    // -------------------------------------------------------------------------------------------------------------

    private static final Logger2 LOG = new Logger2("DTCPR_Packet");

    public static DTCPR_Packet fromBytes(byte[] bytes) {
        final DTCP_OpCode dtcpOpCode = DTCP_OpCode.fromCode(bytes[0]);
        // Both bytes are read before the opcode check, so even a payload with an unknown opcode
        // needs at least two bytes.
        final RspCode rspCode = RspCode.fromCode(bytes[1]);

        // fromCode returns null for codes not in the table
        if (dtcpOpCode == null) {
            LOG.d("create unexpected DTCP op code", dtcpOpCode);
            return null;
        }

        // A switch on a null enum would throw NullPointerException, which the check above
        // prevents.
        switch (dtcpOpCode) {
            case INIT_DATA_TRANSFER:
                return new DTCPR_InitDataTransferPacket(bytes, rspCode);

            case END_TRANSFER:
                return new DTCPR_EndTransferPacket(bytes, rspCode);

            case CONFIG_HASH:
                return new DTCPR_ConfigHashPacket(bytes, rspCode);

            case NULL:
            case RESPONSE:
            case PACKET_RESPONSE:
            case DATA_PACKET:
            case CONFIG_DELETE:
            case ELEMENTS_UPDATE:
            // CONFIG_DELETE and UNKNOWN opcodes also land here and produce null.
            default:
                LOG.d("create unexpected DTCP op code", dtcpOpCode);
                return null;

        }
    }

}
