/*
 * Turns an incoming display characteristic into a typed packet. fromCharacteristic reads the op
 * code from the characteristic's flags, not from its byte payload. A DISPLAY_STATE flag builds a
 * state packet directly. A SET_PAGE flag builds a page-index packet that is always marked SUCCESS.
 * A RESPONSE flag hands the raw bytes to DCPR_Packet.fromBytes, which reads its own op code and
 * response code from bytes 0 and 1. DCP_OpCode is shared with the response classes, and their
 * encode helpers use it to build outgoing commands.
 */
package com.ralrevio.connector.packets.dcp;

import android.util.SparseArray;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.response.DCPR_PageIndexPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_Packet;

import com.ralrevio.connector.packets.dcp.response.DCPR_DisplayStatePacket;
import logging.Logger2;

/**
 * Base of all display control packets. fromCharacteristic picks the concrete type from the
 * characteristic flags.
 */
public abstract class DCP_Packet extends Packet {

    private static final Logger2 log = new Logger2("DCP_Packet");

    public static enum DCP_OpCode {
        NULL(0x00),
        RESPONSE(0x09),
        DISPLAY_STATE(0x01),
        GET_DISPLAY_STATE(0x04),
        SET_BACKLIGHT(0x02),
        GET_BACKLIGHT(0x05),
        SET_PAGE(0x03),
        GET_PAGE(0x06),
        SET_DATE(0x07),
        GET_DATE(0x08),
        SET_COLOR_INVERTED(0x0a),
        GET_COLOR_INVERTED(0x0b),
        GET_CONFIG_VERSIONS(0x0c),
        SET_AUTO_PAGE_SCROLL(0x0d),
        SET_DATE_DISPLAY_OPTIONS(0x0e),
        GET_DATE_DISPLAY_OPTIONS(0x0f),
        SET_SLEEP_ON_DISCONNECT(0x10),
        GET_SLEEP_ON_DISCONNECT(0x11),
        PLAY_SOUND(0x12),
        ;

        /**
         * Filled once when the enum class loads. Each byte code widens to an int key, and since
         * every code listed is at most 0x12, the widened key equals the value in the table.
         */
        private static final SparseArray<DCP_OpCode> codeMap = new SparseArray<>();
        static {
            for (DCP_OpCode opCode : DCP_OpCode.values()) {
                codeMap.put(opCode.getCode(), opCode);
            }
        }
        /**
         * Returns null for a code no constant uses, for example 0x13, and callers must check for
         * that.
         */
        public static DCP_OpCode fromCode(byte code) {
            return codeMap.get(code);
        }

        private final byte code;

        private DCP_OpCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }
    }

    public static DCP_Packet fromCharacteristic(BTLECharacteristic charac) {
        byte[] bytes = charac.getBytes();
        // The flags carry the op code, while bytes holds the payload that the chosen packet
        // parses.
        DCP_OpCode opCode = DCP_OpCode.fromCode(charac.getFlags());
        if (opCode == null) {
            log.d("create unexpected DCP op code", charac.getFlags());
            return null;
        }
        switch (opCode) {
            case DISPLAY_STATE:
                return new DCPR_DisplayStatePacket(bytes);
            case RESPONSE:
                // In the payload, byte 0 is the echoed op code and byte 1 is the response code, so
                // this path puts the page index at byte 2.
                return DCPR_Packet.fromBytes(bytes);
            case SET_PAGE:
                // page index is read from byte 1
                return new DCPR_PageIndexPacket(bytes, 1, DCPR_Packet.DCPR_RspCode.SUCCESS);
            default:
                // Every other known op code, such as GET_BACKLIGHT arriving as a flag, also gives
                // null rather than a packet.
                log.d("create unexpected DCP op code", opCode);
                return null;
        }
    }

    protected DCP_Packet(Type type) {
        super(type);
    }
}
