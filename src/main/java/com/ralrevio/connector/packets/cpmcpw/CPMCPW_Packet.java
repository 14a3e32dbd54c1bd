/*
 * Parses notifications from the control point write characteristic into packets. create looks up
 * the characteristic's flags byte in CPMCPW_OpCode. RESPONSE goes to CPMCPWR_Packet.create, which
 * uses the same enum again for the op code in bytes[0]. The spindown result, set grade and set C
 * op codes are built directly from the raw bytes by trainer packet classes. Anything else is
 * logged and returns null.
 */
package com.ralrevio.connector.packets.cpmcpw;

import android.util.SparseArray;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_Packet;

import trainer.SetCPacket;
import trainer.SetGradePacket;
import trainer.SpindownResultPacket;

import logging.Logger2;

/**
 * Power Meter Control Point Write packet
 */
public abstract class CPMCPW_Packet extends Packet {
    
    private static final Logger2 log = new Logger2("CPMCPW_Packet");
    
    /**
     * Callers get null for any unhandled op code, including NULL, which stands for flags that
     * match no constant.
     */
    public static CPMCPW_Packet create(BTLECharacteristic btleCharacteristic) {
        final byte[] bytes = btleCharacteristic.getBytes();
        final byte opCodeCode = btleCharacteristic.getFlags();
        final CPMCPW_OpCode opCode = CPMCPW_OpCode.fromCode(opCodeCode);

        switch (opCode) {
            case RESPONSE:
                return CPMCPWR_Packet.create(bytes);

            case TRAINER_SPINDOWN_RESULT:
                return new SpindownResultPacket(bytes);

            case TRAINER_SET_GRADE:
                return new SetGradePacket(bytes);

            case TRAINER_SET_C:
                return new SetCPacket(bytes);
        }
        log.d("create unrecognized op code", opCode);
        return null;
    }
    
    /**
     * Codes above 0x7f do not fit a signed byte, so the constructor stores them wrapped: 0x8a
     * becomes -118 and the 0xff of NULL becomes -1.
     */
    public enum CPMCPW_OpCode {

        RESPONSE(0x01),
        RESERVED_02(0x02),
        FACTORY_CALIBRATE(0x03),
        SET_SLOPE(0x04),
        SET_TEMP_SLOPE(0x05),
        ENABLE_ANT_RADIO(0x06),
        ASSIGN_DEVICE_INFO(0x07),
        READ_TEMPERATURE(0x08),
        READ_CALIBRATION(0x09),
        READ_DEVICE_INFO(0x0a),
        SET_DEVICE_CAPABILITIES(0x0b),
        READ_DEVICE_CAPABILITIES(0x0c),
        RESERVED_20(0x20),
        READ_ACCELEROMETER(0x21),

        TRAINER_SET_RESISTANCE_MODE(0x40),
        TRAINER_SET_STANDARD_MODE(0x41),
        TRAINER_SET_ERG_MODE(0x42),
        TRAINER_SET_SIM_MODE(0x43),
        TRAINER_SET_CRR_ROLLING_RESISTANCE_COEF(0x44),
        TRAINER_SET_C(0x45),
        TRAINER_SET_GRADE(0x46),
        TRAINER_SET_WIND_SPEED(0x47),
        TRAINER_SET_WHEEL_CIRCUMFERENCE(0x48),
        TRAINER_INIT_SPINDOWN(0x49),
        TRAINER_READ_MODE(0x4a),
        TRAINER_SET_FTP_MODE(0x4b),
        TRAINER_CONNECT_ANT_SENSOR(0x4f),
        TRAINER_TEST_OP(0x50),
        TRAINER_SET_CONTROL_PASSCODE(0x51),
        TRAINER_RESET_CONTROL_PASSCODE(0x52),
        TRAINER_ENABLE_CONTROL(0x53),
        TRAINER_SPINDOWN_RESULT(0x5a),

        KURT_SET_DRIVE_CIRCUMFERENCE(0x80),
        KURT_SET_SPINDOWN_PARAMS(0x81),
        KURT_SET_DRAG_PARAMS(0x82),
        KURT_SET_MOMENT_OF_INERTIA(0x83),
        KURT_SPINDOWN_RESULT(0x8a),

        NULL(0xff);

        ////////////////////////////////////////////////////////////////

        private static SparseArray<CPMCPW_OpCode> BY_CODE = new SparseArray<>();

        static {
            // The table is keyed by the wrapped byte widened to int, and fromCode widens its byte
            // argument the same way, so an incoming 0x8a (-118) still finds KURT_SPINDOWN_RESULT.
            for (CPMCPW_OpCode opCode : CPMCPW_OpCode.values()) {
                BY_CODE.put(opCode.getCode(), opCode);
            }
        }

        ////////////////////////////////////////////////////////////////

        private final byte code;

        private CPMCPW_OpCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Unknown codes return NULL, so a switch on the result never receives a null reference; a
         * raw 0xff byte also maps to NULL.
         */
        public static CPMCPW_OpCode fromCode(byte code) {
            final CPMCPW_OpCode opCode = BY_CODE.get(code);
            return opCode != null ? opCode : NULL;
        }
    }

    ////////////////////////////////////////////////////////////////

    protected CPMCPW_Packet(Packet.Type packetType) {
        super(packetType);
    }
}
