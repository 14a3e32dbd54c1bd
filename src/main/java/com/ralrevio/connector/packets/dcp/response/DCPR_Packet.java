package com.ralrevio.connector.packets.dcp.response;

import android.util.SparseArray;

import com.ralrevio.connector.packets.dcp.DCP_Packet;

import logging.Logger2;

/**
 * Base of every display response packet. fromBytes is the dispatcher: it reads the echoed op code
 * from byte 0 and the response code from byte 1, then picks the subclass that parses the remaining
 * bytes. The subclasses pass the response code up through the constructor and check isSuccess
 * before reading payload bytes, falling back to zero, null or empty defaults otherwise.
 */
public class DCPR_Packet extends DCP_Packet {

    private static final Logger2 log = new Logger2("DCPR_Packet");

    public static enum DCPR_RspCode {
        NOT_SUPPORTED(0x03), RESERVED(0x00),
        SUCCESS(0x01), UNKNOWN_OPCODE(0x02), UNSPECIFIED_ERROR(0x04),
        ;
        /**
         * Filled at class load and keyed by the widened byte code. All listed codes are between 0
         * and 4, so the keys match.
         */
        private static final SparseArray<DCPR_RspCode> codeMap = new SparseArray<>();
        static {
            for (DCPR_RspCode option : DCPR_RspCode.values()) {
                codeMap.put(option.getCode(), option);
            }
        }
        /**
         * Never returns null: an unmapped code such as 0x07 becomes UNSPECIFIED_ERROR, which also
         * makes isSuccess false.
         */
        public static DCPR_RspCode fromCode(byte code) {
            DCPR_RspCode ret = codeMap.get(code);
            return ret != null ? ret : UNSPECIFIED_ERROR;
        }

        private final byte code;

        private DCPR_RspCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }
    }

    public static DCPR_Packet fromBytes(byte[] bytes) {
        //        byte[0] op code
        //        byte[1] rsp code
        DCP_OpCode opCode = DCP_OpCode.fromCode(bytes[0]);
        DCPR_RspCode rspCode = DCPR_RspCode.fromCode(bytes[1]);

        // The GET and SET replies of one setting share a class, because both echo the same payload
        // layout.
        switch (opCode) {
            case GET_BACKLIGHT:
            case SET_BACKLIGHT:
                return new DCPR_BacklightPacket(bytes, rspCode);
            case GET_DATE:
            case SET_DATE:
                return new DCPR_DatePacket(bytes, rspCode);
            case GET_DATE_DISPLAY_OPTIONS:
            case SET_DATE_DISPLAY_OPTIONS:
                return new DCPR_DateDisplayOptionsPacket(bytes, rspCode);
            case GET_COLOR_INVERTED:
            case SET_COLOR_INVERTED:
                return new DCPR_ColorInvertedPacket(bytes, rspCode);
            case GET_CONFIG_VERSIONS:
                return new DCPR_ConfigVersionsPacket(bytes, rspCode);
            case GET_PAGE:
            case SET_PAGE:
                // In this response layout the page index sits at byte 2, after the op code and
                // response code.
                return new DCPR_PageIndexPacket(bytes, 2, rspCode);
            case SET_AUTO_PAGE_SCROLL:
                return new DCPR_AutoPageScrollPacket(bytes, rspCode);
            case SET_SLEEP_ON_DISCONNECT:
                return new DCPR_SleepOnDisconnectPacket(bytes, rspCode);
            case PLAY_SOUND:
                return new DCPR_PlaySoundPacket(bytes, rspCode);
            case DISPLAY_STATE:
            case GET_DISPLAY_STATE:
            case GET_SLEEP_ON_DISCONNECT:
            default:
                // The op codes listed above, and any op code with no case, yield null, so callers
                // must check the result.
                log.d("create unexpected DCPR op code", opCode);
                return null;
        }
    }

    private final DCPR_RspCode rspCode;

    protected DCPR_Packet(Type type, DCPR_RspCode rspCode) {
        super(type);
        this.rspCode = rspCode;
    }

    /**
     * Only SUCCESS counts. Every other code, including RESERVED, makes subclasses skip reading the
     * payload.
     */
    public boolean isSuccess() {
        return rspCode == DCPR_RspCode.SUCCESS;
    }

    public DCPR_RspCode getRspCode() {
        return rspCode;
    }

}
