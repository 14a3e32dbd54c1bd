package com.ralrevio.connector.packets.wccp;

import android.util.SparseArray;

import app.wahoo.codec.ByteUtils;

/**
 * All WCCPR response packets derive from this base class.<br>
 * <br>
 * The base response packet will provide the raw response code for parsing
 * by the derived packets.<br>
 * <br>
 * The base response packet also provides a factory creator which will take
 * the raw bytes and create the appropriate response derived WCCPR packet.
 */
public class WCCPR_Packet extends WCCP_Packet {
    /**
     * Lookups use the signed byte from getCode(); this works only while every code stays below
     * 0x80, so a raw unsigned byte and the key agree.
     */
    public enum WCCPR_RspCode {
        NOT_SUPPORTED(0x03), RESERVED(0x00), SUCCESS(0x01), UNKNOWN_OPCODE(0x02), UNSPECIFIED_ERROR(0x04);

        private static final SparseArray<WCCPR_RspCode> codesByValue = new SparseArray<WCCPR_RspCode>();

        static {
            WCCPR_RspCode[] values = WCCPR_RspCode.values();
            for (WCCPR_RspCode value : values) {
                // Each code must be unique; a repeated code would silently replace the earlier
                // entry in the map.
                codesByValue.put(value.getCode(), value);
            }
        }

        private final byte code;

        private WCCPR_RspCode(int intcode) {
            this.code = (byte) intcode;
        }

        public static WCCPR_RspCode fromCode(int abyte) {
            WCCPR_RspCode retval = codesByValue.get(abyte);
            // An unrecognised response code is treated as an error, never as SUCCESS.
            return (retval != null) ? retval : UNSPECIFIED_ERROR;
        }

        public byte getCode() {
            return code;
        }

        /**
         * @return True if this is not an error response.
         */
        public boolean success() {
            return this == SUCCESS;
        }
    }

    /**
     * Static factory creator method which will create the correct derived
     * response packet based on the packets raw bytes.
     */
    public static WCCPR_Packet fromBytes(byte[] value) {
        int aOpCode = ByteUtils.toUnsigned(value[0]);
        int aRspCode = ByteUtils.toUnsigned(value[1]);

        WCCP_OpCode aWCCP_OpCode = WCCP_OpCode.fromCode(aOpCode);
        WCCPR_RspCode aWCCPR_RspCode = WCCPR_RspCode.fromCode(aRspCode);

        // Stays -1 for any non-success response; byte [2] is not read then.
        int connId = -1;

        if (aWCCPR_RspCode.success()) {
            connId = ByteUtils.toUnsigned(value[2]);
        }

        switch (aWCCP_OpCode) {
            case CONNECTION_APP_NAME:
                return new WCCPR_ConnectionAppNamePacket(aWCCPR_RspCode, connId);
            case CONNECTION_APP_UUID:
                return new WCCPR_ConnectionAppUuidPacket(aWCCPR_RspCode, connId);
            case CONNECTION_CONFIRM:
                return new WCCPR_ConnectionConfirmPacket(aWCCPR_RspCode, connId);
            case CONNECTION_DEVICE_NAME:
                return new WCCPR_ConnectionDeviceNamePacket(aWCCPR_RspCode, connId);
            case CONNECTION_INIT:
                return new WCCPR_ConnectionInitPacket(aWCCPR_RspCode, connId);
            default:
                // Opcodes with no response class here, such as PING or SHUTDOWN, yield null, so
                // callers must check for it.
                return null;
        }
    }

    private final WCCPR_RspCode rspCode;
    private final int connectionId;

    public WCCPR_Packet(Type packetType, WCCPR_RspCode rspCode, int connId) {
        super(packetType);
        this.rspCode = rspCode;
        this.connectionId = connId;
    }

    public WCCPR_RspCode getRspCode() {
        return rspCode;
    }

    public int getConnectionId() {
        return connectionId;
    }
}
