/*
 * Turns a received characteristic into a typed packet and defines the op codes that requests and
 * responses share. fromCharacteristic reads the op code from the characteristic's flags byte, not
 * from the payload, and hands the payload bytes to the matching packet. For RESPONSE,
 * WCCPR_Packet.fromBytes then reads the answered op code, the response code and the connection id
 * from those bytes.
 */
package com.ralrevio.connector.packets.wccp;

import android.util.SparseArray;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;

import logging.Logger2;

/**
 * Base packet structure for all WCCP packets.
 */
public class WCCP_Packet extends Packet {
    private static final Logger2 log = new Logger2("WCCP_Packet");

    public static Packet fromCharacteristic(BTLECharacteristic characteristic) {
        byte aOpCodeValue = characteristic.getFlags();
        // The byte widens to a signed int, so a flags value of 0x80 or more maps to NULL like any
        // unlisted code and ends in the default branch, which returns null.
        WCCP_OpCode aOpCode = WCCP_OpCode.fromCode(aOpCodeValue);

        byte[] rawdata = characteristic.getBytes();

        switch (aOpCode) {
            case RESPONSE:
                return WCCPR_Packet.fromBytes(rawdata);
            case CONNECTION_CONFIRM:
                return new WCCP_ConnectionConfirmPacket(rawdata);
            case PING:
                return new WCCP_PingPacket();
            case SHUTDOWN:
                return new WCCP_ShutdownPacket();
            default:
                log.d("create unrecognized op code", aOpCode, aOpCodeValue);
                return null;
        }
    }

    /**
     * The static block builds the SparseArray lookup once, and fromCode falls back to NULL for any
     * value not listed.
     */
    public enum WCCP_OpCode {
        CONNECTION_APP_NAME(0x05), CONNECTION_APP_UUID(0x03), CONNECTION_CONFIRM(0x06), CONNECTION_DEVICE_NAME(0x04), CONNECTION_INIT(0x02), NULL(
                0x00), RESPONSE(0x01), SHUTDOWN(0x07), SW_RESET(0x08), PING(0x09);

        private static final SparseArray<WCCP_OpCode> codesByValue = new SparseArray<>();

        static {
            WCCP_OpCode[] values = WCCP_OpCode.values();
            for (WCCP_OpCode value : values) {
                codesByValue.put(value.getCode(), value);
            }
        }

        private final byte code;

        private WCCP_OpCode(int code) {
            this.code = (byte) code;
        }

        public static WCCP_OpCode fromCode(int intCode) {
            WCCP_OpCode retval = codesByValue.get(intCode);
            return (retval != null) ? retval : NULL;
        }

        public byte getCode() {
            return this.code;
        }
    }

    protected WCCP_Packet(Type type) {
        super(type);
    }
}
