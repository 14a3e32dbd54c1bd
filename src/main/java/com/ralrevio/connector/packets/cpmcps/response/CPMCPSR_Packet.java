/*
 * Decodes control point responses. create reads an op code from bytes[0] and a result code from
 * bytes[1], then builds the matching response subclass. That subclass reads any payload from
 * bytes[3] onward and keeps the result code for isSuccess. Only the start sensor offset, set crank
 * length and request crank length op codes are decoded; any other op code gives null.
 */
package com.ralrevio.connector.packets.cpmcps.response;

import android.util.SparseArray;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcps.CPMCPS_Packet;

/**
 *	CP_MEASUREMENT_CONTROL_POINT RESPONES
 */
public class CPMCPSR_Packet extends CPMCPS_Packet {
	
    /**
     * Declaration order does not matter here, because lookups go through BY_CODE, which is keyed
     * by code.
     */
    public enum CPMCPSR_RspCode {
        INVALID_PARAMETER(0x03),
        NULL(0x00),
        OPCODE_NOT_SUPPORTED(0x02),
        OPERATION_FAILED(0x04),
        SUCCESS(0x01),
        WF_CALIBRATION_ERROR(0x05),
        ;

        ////////////////////////////////////////////////////////////////

        private static SparseArray<CPMCPSR_RspCode> BY_CODE = new SparseArray<>();

        static {
            for (CPMCPSR_RspCode opCode : CPMCPSR_RspCode.values()) {
                BY_CODE.put(opCode.getCode(), opCode);
            }
        }

        ////////////////////////////////////////////////////////////////

        private final byte code;

        private CPMCPSR_RspCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * A byte with no matching constant, such as 0x06, yields NULL, which isSuccess treats as a
         * failure.
         */
        public static CPMCPSR_RspCode fromCode(byte code) {
            final CPMCPSR_RspCode opCode = BY_CODE.get(code);
            return opCode != null ? opCode : NULL;
        }
    }
	
    ////////////////////////////////////////////////////////////////
	
	private final CPMCPSR_RspCode rspCode;
	
	public CPMCPSR_Packet(Packet.Type packetType, CPMCPSR_RspCode rspCode) {
		super(packetType);
		this.rspCode = rspCode;
	}
	
	public CPMCPSR_RspCode getRspCode() {
		return rspCode;
	}
	
	public boolean isSuccess() {
		return rspCode == CPMCPSR_RspCode.SUCCESS;
	}

	/**
	 * The array needs at least two bytes, and the chosen subclass may index further into it.
	 */
	public static CPMCPSR_Packet create(byte[] bytes) {
	    final byte opCodeCode = bytes[0];
	    final byte rspCodeCode = bytes[1];
        final CPMCPS_OpCode opCode = CPMCPS_OpCode.fromCode(opCodeCode);
        final CPMCPSR_RspCode rspCode = CPMCPSR_RspCode.fromCode(rspCodeCode);

		switch (opCode) {
            case START_SENSOR_OFFSET_COMPENSATION:
                return new StartSensorOffsetResponse(rspCode, bytes);
			case SET_CRANK_LENGTH:
				return new SetCrankLengthResponse(rspCode);
            case REQUEST_CRANK_LENGTH:
                return new CrankLengthResponse(rspCode, bytes);
			default:
				return null;
		}
	}
}
