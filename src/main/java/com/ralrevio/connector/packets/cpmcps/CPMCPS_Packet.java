/*
 * Turns a notification from the power meter control point characteristic into a typed packet.
 * create maps the characteristic's flags byte to a CPMCPS_OpCode through the enum's lookup table.
 * Only the RESPONSE op code is decoded further, by handing the raw bytes to CPMCPSR_Packet.create,
 * which picks the concrete response class. Any other op code is logged and yields null, so callers
 * must check the result.
 */
package com.ralrevio.connector.packets.cpmcps;

import android.util.SparseArray;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcps.response.CPMCPSR_Packet;

import logging.Logger2;

/**
 *	Power MeterControl Point Packet
 */
public abstract class CPMCPS_Packet extends Packet {
    
    private static final Logger2 log = new Logger2("CPMCPS_Packet");
	
    /**
     * Returns null for every op code other than RESPONSE, and also whenever CPMCPSR_Packet.create
     * does not recognise the inner op code.
     */
    public static CPMCPS_Packet create(BTLECharacteristic btleCharacteristic) {
        final byte[] bytes = btleCharacteristic.getBytes();
        final byte opCodeCode = btleCharacteristic.getFlags();
        final CPMCPS_OpCode opCode = CPMCPS_OpCode.fromCode(opCodeCode);

        switch (opCode) {
            case RESPONSE:
                return CPMCPSR_Packet.create(bytes);
        }
        log.d("create unrecognized op code", opCode, opCodeCode);
        return null;
    }

    public enum CPMCPS_OpCode {
        NULL(0x00),

        SET_CUMMULATIVE_VALUE(0x01),
        UPDATE_SENSOR_LOCATION(0x02),
        REQUEST_SUPPORTED_SENSOR_LOCATIONS(0x03),

        SET_CRANK_LENGTH(0x04),
        REQUEST_CRANK_LENGTH(0x05),

        SET_CHAIN_LENGTH(0x06),
        REQUEST_CHAIN_LENGTH(0x07),

        SET_CHAIN_WEIGHT(0x08),
        REQUEST_CHAIN_WEIGHT(0x09),

        SET_SPAN_LENGTH(0x0a),
        REQUEST_SPAN_LENGTH(0x0b),

        START_SENSOR_OFFSET_COMPENSATION(0x0c),
        MASK_CPM_PM_CHARACTERISTIC_CONTENT(0x0d),
        REQUEST_SENSOR_SAMPLING_RATE(0x0e),
        REQUEST_FACTORY_CALIBRATION_DATE(0x0f),

        RESPONSE(0x20);

        ////////////////////////////////////////////////////////////////

        private static final SparseArray<CPMCPS_OpCode> BY_CODE = new SparseArray<>();

        static {
            // Fills the lookup table once, when the class loads. Keys are the byte codes widened
            // to int, so a flags byte of 0x20 becomes key 32 and finds RESPONSE.
            for (CPMCPS_OpCode opCode : CPMCPS_OpCode.values()) {
                BY_CODE.put(opCode.getCode(), opCode);
            }
        }

        ////////////////////////////////////////////////////////////////

        private final byte code;

        private CPMCPS_OpCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Unknown codes fall back to NULL rather than null, so the switch in create never receives
         * a null reference.
         */
        public static CPMCPS_OpCode fromCode(int code) {
            final CPMCPS_OpCode opCode = BY_CODE.get(code);
            return opCode != null ? opCode : NULL;
        }
    }
    
    ////////////////////////////////////////////////////////////////
    
	public CPMCPS_Packet(Packet.Type packetType) {
	    super(packetType);
	}
}
