/*
 * Decodes TXCP response packets, whose body is the op code being answered, a response code and
 * then op-specific data. parseResponsePacket validates both codes through their byte-keyed tables
 * and returns null if either is unknown; otherwise it passes the response code and the decoder to
 * the response class for that op code. The response classes keep the code through this
 * constructor, and getRspCode and isSuccess expose it.
 */
package com.ralrevio.connector.packets.txcp;

import android.util.SparseArray;

import com.ralrevio.connector.packets.Packet;

import app.wahoo.codec.ByteDecoder;

import logging.Logger2;

public abstract class TXCPR_Packet extends TXCP_Packet {

    private static final Logger2 log = new Logger2("TXCPR_Packet");

	/**
	 * Result codes 1 to 5; there is no constant for 0, so a zero byte is treated as invalid.
	 */
	public enum TXCP_RspCode {
        Success             (1), 
        OpCodeNotSupported  (2), 
        InvalidParameter    (3), 
        OperationFailed     (4), 
        BusyPerformingOperation(5);

		private static final SparseArray<TXCP_RspCode> codesByValue = new SparseArray<>();
        
        static {
    		for (TXCP_RspCode code : TXCP_RspCode.values()) {
    			codesByValue.put(code.getCode(), code);
    		}
        }
        
        /**
         * Returns null for any byte outside 1 to 5.
         */
        public static TXCP_RspCode fromCode(byte code) {
        	return codesByValue.get(code);
        }
        
        private final byte code;
        
        private TXCP_RspCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }
        
        public boolean success() {
        	return this == Success;
        }
    }

	/**
	 * Reached from TXCP_Packet.parseTxcpPacket after the response type byte has been consumed; the
	 * subclass constructors read whatever follows the two code bytes.
	 */
	public static TXCPR_Packet parseResponsePacket(ByteDecoder bd) {
		bd.checkPosition(1);
		byte opCodeCode = (byte) bd.readUnsignedByte();
		TXCP_OpCode opCode = TXCP_OpCode.fromCode(opCodeCode);
		
		if (opCode == null) {
			log.d("create invalid op code", opCodeCode);
			return null;
		}
		
		// Read only after the op code is known to be valid; an invalid op code returns before this
		// byte is consumed.
		byte rspCodeCode = (byte) bd.readUnsignedByte();
		TXCP_RspCode rspCode = TXCP_RspCode.fromCode(rspCodeCode);
		
		if (rspCode == null) {
			log.d("create invalid rsp code", rspCodeCode);
			return null;
		}
		
		// All 18 TXCP_OpCode constants have a case here.
		switch (opCode) {
			case AbortOperation:
				return new AbortOperationResponsePacket(rspCode, bd);
			case GetDump:
				return new DumpAllStorageResponsePacket(rspCode, bd);
			case EraseActivities:
				return new EraseActivitiesResponsePacket(rspCode, bd);
			case GetActivity:
				return new GetActivityResponsePacket(rspCode, bd);
			case GetSummaries:
				return new GetSummariesResponsePacket(rspCode, bd);
			case StopActivity:
				return new StopActivityResponsePacket(rspCode, bd);
			case GetActivityCalibration:
				return new GetActivityCalibrationResponsePacket(rspCode, bd);
			case GetActivityType:
				return new GetActivityTypeResponsePacket(rspCode, bd);
			case GetAppConfig:
				return new GetAppConfigResponsePacket(rspCode, bd);
			case GetCurrentSummary:
				return new GetCurrentSummaryResponsePacket(rspCode, bd);
			case GetDeviceTime:
				return new GetDeviceTimeResponsePacket(rspCode, bd);
			case Vibrate:
				return new VibrateResponsePacket(rspCode, bd);
			case ResetActivityCalibration:
				return new ResetActivityCalibrationResponsePacket(rspCode, bd);
			case ResetAppConfig:
				return new ResetAppConfigResponsePacket(rspCode, bd);
			case SetActivityCalibration:
				return new SetActivityCalibrationResponsePacket(rspCode, bd);
			case SetActivityType:
				return new SetActivityTypeResponsePacket(rspCode, bd);
			case SetAppConfig:
				return new SetAppConfigResponsePacket(rspCode, bd);
			case SetDeviceTime:
				return new SetDeviceTimeResponsePacket(rspCode, bd);
			default:
				// Reached only if a TXCP_OpCode constant is added without a case above.
				throw new AssertionError("Unexpected op code " + opCode);
		}
	}
	
	/**
	 * Never null when built through parseResponsePacket, because null response codes are rejected
	 * before any packet is constructed.
	 */
	private final TXCP_RspCode rspCode;
	
    protected TXCPR_Packet(Type type, TXCP_RspCode rspCode) {
        super(type);
		this.rspCode = rspCode;
    }
    
    public TXCP_RspCode getRspCode() {
    	return rspCode;
    }
    
    /**
     * Returns if this response packet is a success. 
     * 
     * @return True if this response packet is a success. 
     */
    public boolean isSuccess() {
        // Only response code 1 (Success) counts; codes 2 to 5 are all failures.
        return rspCode.success();
    }
}
