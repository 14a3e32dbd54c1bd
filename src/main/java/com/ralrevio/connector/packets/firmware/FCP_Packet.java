/*
 * Decodes firmware-control (FCP) packets read from a BLE characteristic into typed packet objects.
 * The op code comes from the characteristic's flags and is looked up through FCP_OpCode's
 * byte-keyed table. fromCharacteristic then dispatches on it: RESPONSE payloads go to
 * FCPR_Packet.parseResponse, which reads a second op code from the payload, while the self-test,
 * device-info and packet-response payloads are built directly. Any op code that is unknown or has
 * no case here is logged and yields null, so callers must check for null.
 */
package com.ralrevio.connector.packets.firmware;

import android.util.SparseArray;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.firmware.response.FCPR_Packet;


import logging.Logger2;

/**
 * Abstract base class for all received FCP packets.
 */
public abstract class FCP_Packet extends Packet {
    
    private static final Logger2 log = new Logger2("FCP_Packet");
    
    /**
     * Op codes of the firmware-control protocol; each constant's value is the single byte that is
     * sent or received on the wire.
     */
    public enum FCP_OpCode {
        NULL                    (0x00),
        RESPONSE                (0x01),
        PACKET_RESPONSE         (0x02),
        
        // DATA TRANSFER
        INIT_DATA_TRANSFER      (0x03),
        DATA_BLOCK_START        (0x04),
        DATA_PACKET             (0x05),
        DATA_BLOCK_END          (0x06),
        END_TRANSFER            (0x07),
        
        REBOOT                  (0x08),
        ABORT_PROCEDURE         (0x09),
        ENABLE_DEBUG            (0x0A),
        GET_BOOTLOAD_VERSION    (0x0B),
        DISABLE_DEBUG           (0x0C),
        
        ENABLE_JTAG             (0x10),
        DISABLE_JTAG            (0x11),
        READ_DEVICE_INFO        (0x20),
        
        // SELF TEST
        SELF_TEST_COMMAND       (0x30),
        SELF_TEST_INFO          (0x31),
        
        // MISC Commands
        GOTO_NORDIC_DFU_MODE    (0x80);
        
        /**
         * Keys are the sign-extended byte codes, so 0x80 is stored under -128; fromCode(byte) is
         * widened the same way, so the lookup still matches.
         */
        private static final SparseArray<FCP_OpCode> codesByValue = new SparseArray<>();
        static {
    		for (FCP_OpCode opCode : FCP_OpCode.values()) {
    			codesByValue.put(opCode.getCode(), opCode);
    		}
        }
        
        /**
         * Returns null for any byte that matches no constant, for example 0x0D.
         */
        public static FCP_OpCode fromCode(byte code) {
        	return codesByValue.get(code);
        }
        
        private final byte code;
        
        private FCP_OpCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }
    }
    
    /**
     * Instantiate an FCP packet given a payload read from a characteristic.
     * 
     * @param characteristic Characteristic the payload was read from.
     * @return FCP packet, or null for an unexpected op code.
     */
    public static FCP_Packet fromCharacteristic(BTLECharacteristic characteristic) {
        final byte[] payload = characteristic.getBytes();
        
        // The op code is carried in the characteristic's flags, not in the payload, so the whole
        // payload is left for the packet constructors.
        final FCP_OpCode opCode = FCP_OpCode.fromCode(characteristic.getFlags());
        
        if (opCode == null) {
            log.d("create unexpected FCP op code", characteristic.getFlags());
            return null;
        }
        
        // Only RESPONSE, SELF_TEST_INFO, READ_DEVICE_INFO and PACKET_RESPONSE produce a packet;
        // known codes such as REBOOT fall through to the log and return null.
        switch(opCode) {
            case RESPONSE: 
                // For a response, payload[0] names the command being answered and payload[1] holds
                // its result code, both decoded by FCPR_Packet.
                return FCPR_Packet.parseResponse(payload);
            case SELF_TEST_INFO:
                return new SelfTestInfoPacket(payload);
            case READ_DEVICE_INFO:
                return new DeviceInfoPacket(payload);
            case PACKET_RESPONSE:
                return new PacketResponsePacket(payload);
            default:
                log.d("create unexpected FCP op code", opCode);
        }
        
        return null;
    }
    
    protected FCP_Packet(Type type) {
        super(type);
    }

}
