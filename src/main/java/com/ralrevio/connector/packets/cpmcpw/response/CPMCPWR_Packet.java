/*
 * Builds typed responses for the control point write characteristic. create reads the op code
 * being answered from bytes[0] and the result code from bytes[1], then picks one subclass for each
 * op code. Subclasses that carry data read it from bytes[3] onward, and some of them do so only
 * when the result code is SUCCESS. Unhandled op codes are logged and give null. The result code is
 * kept on this base class, and isSuccess delegates to CPMCPWR_RspCode.success.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet;

import logging.Logger2;

/**
 * CP_MEASUREMENT_CONTROL_POINT RESPONSE
 */
public abstract class CPMCPWR_Packet extends CPMCPW_Packet {
    
    private static final Logger2 log = new Logger2("CPMCPWR_Packet");

    /**
     * Requires at least two bytes. The chosen subclass may need more; for example,
     * ReadAccelerometerResponse reads up to bytes[8] on success.
     */
    public static CPMCPWR_Packet create(byte[] bytes) {
        final byte opCodeCode = bytes[0];
        final byte rspCodeCode = bytes[1];
        final CPMCPW_OpCode opCode = CPMCPW_OpCode.fromCode(opCodeCode);
        final CPMCPWR_RspCode rspCode = CPMCPWR_RspCode.fromCode(rspCodeCode);

        // The op code enum is shared with requests, so codes such as RESPONSE or
        // TRAINER_SPINDOWN_RESULT fall through to the log line below.
        switch (opCode) {
            case FACTORY_CALIBRATE: {
                return new FactoryCalibrateResponse(rspCode, bytes);
            }
            case ENABLE_ANT_RADIO: {
                return new EnableAntRadioResponse(rspCode);
            }
            case SET_SLOPE: {
                return new CPMCPWR_SetSlopePacket(rspCode);
            }
            case SET_TEMP_SLOPE: {
                return new CPMCPWR_SetTempSlopePacket(rspCode);
            }
            case ASSIGN_DEVICE_INFO: {
                return new AssignDeviceInfoResponse(rspCode);
            }
            case READ_TEMPERATURE: {
                return new ReadTemperatureResponse(rspCode, bytes);
            }
            case READ_ACCELEROMETER: {
                return new ReadAccelerometerResponse(rspCode, bytes);
            }
            case TRAINER_SET_RESISTANCE_MODE: {
                return new CPMCPWR_SetResistanceModePacket(rspCode);
            }
            case TRAINER_SET_STANDARD_MODE: {
                return new CPMCPWR_SetStandardModePacket(rspCode);
            }
            case TRAINER_SET_ERG_MODE: {
                return new SetErgModeResponse(rspCode);
            }
            case TRAINER_SET_SIM_MODE: {
                return new CPMCPWR_SetSimModePacket(rspCode);
            }
            case TRAINER_SET_CRR_ROLLING_RESISTANCE_COEF: {
                return new CPMCPWR_SetRollingResistancePacket(rspCode);
            }
            case TRAINER_SET_C: {
                return new CPMCPWR_SetWindResistancePacket(rspCode);
            }
            case TRAINER_SET_GRADE: {
                return new SetGradeResponse(rspCode);
            }
            case TRAINER_SET_WIND_SPEED: {
                return new CPMCPWR_SetWindSpeedPacket(rspCode);
            }
            case TRAINER_SET_WHEEL_CIRCUMFERENCE: {
                return new CPMCPWR_SetWheelCircumferencePacket(rspCode);
            }
            case TRAINER_READ_MODE: {
                return new ReadModeResponse(rspCode, bytes);
            }
            case TRAINER_INIT_SPINDOWN: {
                return new InitSpindownResponse(rspCode);
            }
            case TRAINER_TEST_OP: {
                return new CPMCPWR_TestOpPacket(rspCode);
            }
            case READ_CALIBRATION: {
                return new ReadCalibrationResponse(rspCode, bytes);
            }
            case READ_DEVICE_INFO: {
                return new ReadDeviceInfoResponse(rspCode, bytes);
            }
            case READ_DEVICE_CAPABILITIES: {
                return new ReadDeviceCapabilitiesResponse(rspCode, bytes);
            }
        }
        log.d("create unexpected inner op code", opCode);
        return null;
    }

    /**
     * Protected, so the response classes in this package and subclasses can name result codes in
     * their constructors.
     */
    protected enum CPMCPWR_RspCode {
        RESERVED(0x00),
        SUCCESS(0x01),
        OPCODE_NOT_SUPPORTED(0x02),
        UNSPECIFIED_ERROR(0x03),
        AUTHENTICATE_FAILED(0x04),
        CALIBRATION_ERROR(0x05),
        TRAINER_ERROR(0x40),;

        ////////////////////////////////////////////////////////////////
        
        private final byte code;

        private CPMCPWR_RspCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Only SUCCESS counts. RESERVED, every error code and the fallback used for unknown bytes
         * all report false.
         */
        public boolean success() {
            return this == SUCCESS;
        }

        /**
         * Scans all constants in turn. An unknown byte such as 0x06 is logged and mapped to
         * UNSPECIFIED_ERROR, not RESERVED, so the response still decodes but reads as a failure.
         */
        public static CPMCPWR_RspCode fromCode(byte code) {
            for (CPMCPWR_RspCode rspCode : values()) {
                if (rspCode.getCode() == code) {
                    return rspCode;
                }
            }
            log.d("Unrecognized code " + code);
            return UNSPECIFIED_ERROR;
        }
    }

    ////////////////////////////////////////////////////////////////
    
    private final CPMCPWR_RspCode rspCode;

    protected CPMCPWR_Packet(Packet.Type packetType, CPMCPWR_RspCode rspCode) {
        super(packetType);
        this.rspCode = rspCode;
    }
    
    public CPMCPWR_RspCode getRspCode() {
        return rspCode;
    }

    /**
     * Delegates to the enum, so subclasses that test rspCode.success() directly, such as
     * ReadAccelerometerResponse, agree with this method.
     */
    public boolean isSuccess() {
        return rspCode.success();
    }
}
