/*
 * Maps firmware-update control-point notifications to packet objects. The opcode is taken from the
 * characteristic's flags, not from its byte payload. Response-code notifications go to
 * DFUCPR_Packet.fromBytes, which then reads the opcode of the answered command from the first
 * payload byte, and two other opcodes build their own packet types. Unknown codes fall back to
 * NULL, and every opcode without a handler yields null, so callers must check the result.
 */
package com.ralrevio.connector.packets.dfu;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_Packet;


public abstract class DFUCP_Packet extends Packet {
    public DFUCP_Packet(Type type) {
        super(type);
    }

    // -------------------------------------------------------------------------------------------------------------

    public static enum DFUCP_OpCode {
        ACTIVATE_AND_RESET(0x05),
        EXIT_DFU(0x31),
        HARD_RESET(0x32),
        INIT_DFU_PARAMS(0x02),
        NULL(0x00),
        RECEIPT_NOTIFICATION(0x11),
        RECEIPT_NOTIFICATION_REQUEST(0x08),
        RECEIVE_FIRMWARE_IMAGE(0x03),
        REPORT_RECEIVED_SIZE(0x07),
        REQUEST_PRODUCT_ID(0x30),
        RESET_SYSTEM(0x06),
        RESPONSE_CODE(0x10),
        START_DFU(0x01),
        VALIDATE_FIRMWARE(0x04),
        ;

        private static final DFUCP_OpCode[] vals = DFUCP_OpCode.values();

        private final byte code;

        private DFUCP_OpCode(int code) {
            // Values are narrowed to a byte, so fromCode compares one byte with another.
            this.code = (byte) code;
        }

        /**
         * This scans the cached values array in order; a code with no match returns NULL instead
         * of null, so a switch on the result never sees null.
         */
        public static DFUCP_OpCode fromCode(byte code) {
            for (DFUCP_OpCode val : vals) {
                if (val.getCode() == code) {
                    return val;
                }
            }

            return NULL;
        }

        public byte getCode() {
            return this.code;
        }
    }

    // -------------------------------------------------------------------------------------------------------------

    public static DFUCP_Packet fromCharacteristic(BTLECharacteristic btleCharacteristic) {
        final byte[] bytes = btleCharacteristic.getBytes();
        final DFUCP_OpCode dcpOpCode = DFUCP_OpCode.fromCode(btleCharacteristic.getFlags());

        switch (dcpOpCode) {
            case RESPONSE_CODE:
                return DFUCPR_Packet.fromBytes(bytes);

            case RECEIPT_NOTIFICATION:
                return new ReceiptNotificationPacket(bytes);

            case REQUEST_PRODUCT_ID:
                return new RequestProductIdPacket(bytes);

            case NULL:
            case START_DFU:
            case INIT_DFU_PARAMS:
            case RECEIVE_FIRMWARE_IMAGE:
            case VALIDATE_FIRMWARE:
            case ACTIVATE_AND_RESET:
            case RESET_SYSTEM:
            case REPORT_RECEIVED_SIZE:
            case RECEIPT_NOTIFICATION_REQUEST:
            case EXIT_DFU:
            case HARD_RESET:
            // Requests and unknown codes arrive here; returning null signals that no packet is
            // produced.
            default:
                return null;
        }
    }
}
