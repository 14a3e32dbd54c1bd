/*
 * Decodes data-transfer control-point notifications into packet objects. The opcode comes from the
 * characteristic's flags and is looked up in a SparseArray built once when the enum loads. A
 * RESPONSE notification is passed on to DTCPR_Packet.fromBytes, which reads the answered command
 * and its status from the payload bytes. Unknown codes and opcodes without a handler are logged
 * and yield null.
 */
package com.ralrevio.connector.packets.dtcp;

import android.util.SparseArray;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_Packet;

import logging.Logger2;

public abstract class DTCP_Packet extends Packet {
    protected DTCP_Packet(Type type) {
        super(type);
    }

    // -------------------------------------------------------------------------------------------------------------

    public static enum DTCP_OpCode {
        NULL(0x00),
        RESPONSE(0x01),
        PACKET_RESPONSE(0x02),
        INIT_DATA_TRANSFER(0x03),
        DATA_PACKET(0x05),
        END_TRANSFER(0x07),
        CONFIG_HASH(0x0A),
        CONFIG_DELETE(0x0C),
        ELEMENTS_UPDATE(0x0B),


        UNKNOWN(0xFF),
        ;

        private final byte code;

        private DTCP_OpCode(int code) {
            this.code = (byte) code;
        }

        /**
         * Keys are the byte codes widened to int, so 0xFF is stored under -1; fromCode widens its
         * argument the same way, so lookups stay consistent.
         */
        private static final SparseArray<DTCP_OpCode> BY_CODE = new SparseArray<>();

        static {
            DTCP_OpCode[] values = DTCP_OpCode.values();
            for (DTCP_OpCode opCode : values) {
                BY_CODE.put(opCode.getCode(), opCode);
            }
        }

        public static DTCP_OpCode fromCode(byte code) {
            // SparseArray.get returns null for an absent key, so unlisted codes give null rather
            // than UNKNOWN.
            return BY_CODE.get(code);
        }

        public byte getCode() {
            return this.code;
        }
    }

    // -------------------------------------------------------------------------------------------------------------

    private static final Logger2 LOG = new Logger2("DTCP_Packet");

    public static DTCP_Packet fromCharacteristic(BTLECharacteristic btleCharacteristic) {
        final byte[] bytes = btleCharacteristic.getBytes();
        final DTCP_OpCode dtcpOpCode = DTCP_OpCode.fromCode(btleCharacteristic.getFlags());

        // fromCode returns null for codes not in the table
        if (dtcpOpCode == null) {
            LOG.d("create unexpected DCP op code", dtcpOpCode);
            return null;
        }

        // The null check above is required because a switch on a null enum reference throws
        // NullPointerException.
        switch (dtcpOpCode) {
            case RESPONSE:
                return DTCPR_Packet.fromBytes(bytes);
            case PACKET_RESPONSE:
                return new PacketResponsePacket(bytes);
            case NULL:
            case INIT_DATA_TRANSFER:
            case DATA_PACKET:
            case END_TRANSFER:
            case CONFIG_HASH:
            case ELEMENTS_UPDATE:

            default:
                LOG.d("create unexpected DCP op code", dtcpOpCode);
                return null;
        }
    }

}
