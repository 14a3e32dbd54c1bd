/*
 * Entry point for decoding TXCP packets from a ByteDecoder. parseTxcpPacket reads a leading type
 * byte and hands the same decoder, now just past that byte, to the event parser (0xFD) or the
 * response parser (0xFE); each of those reads its own code and builds the concrete packet. The
 * op-code table is defined here and used by TXCPR_Packet. Every lookup goes through SparseArrays
 * keyed by sign-extended byte codes, and unknown codes are logged and give null rather than
 * throwing.
 */
package com.ralrevio.connector.packets.txcp;

import android.util.SparseArray;

import com.ralrevio.connector.packets.Packet;

import app.wahoo.codec.ByteDecoder;

import logging.Logger2;

/**
 * Abstract base class for all received TXCP packets.
 */
public abstract class TXCP_Packet extends Packet {
    
    private static final Logger2 log = new Logger2("TXCP_Packet");
    
    /**
     * Both codes are at or above 0x80, so they are stored as negative bytes: 0xFD as -3 and 0xFE
     * as -2.
     */
    public enum TXCP_TypeCode {
        EventPacket     (0xFD),
        ResponsePacket  (0xFE),
        ;
        
        private static final SparseArray<TXCP_TypeCode> codesByValue = new SparseArray<>();
        static {
    		for (TXCP_TypeCode code : TXCP_TypeCode.values()) {
    			codesByValue.put(code.getCode(), code);
    		}
        }
        
        public static TXCP_TypeCode fromCode(byte code) {
        	return codesByValue.get(code);
        }
        
        private final byte code;
        
        private TXCP_TypeCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }
    }
    
    /**
     * TXCP op code.
     */
    public enum TXCP_OpCode {

        GetDeviceTime           (1),
        SetDeviceTime           (2),
        GetActivityType         (11),
        SetActivityType         (12),
        GetActivityCalibration  (21),
        SetActivityCalibration  (22),
        ResetActivityCalibration(23),
        GetCurrentSummary       (31),
        StopActivity            (32),
        EraseActivities         (33),
        GetSummaries            (41),
        GetActivity             (42),
        GetAppConfig            (51),
        SetAppConfig            (52),
        ResetAppConfig          (53),
        Vibrate                 (61),
        GetDump                 (71),
        /**
         * 0xFC is stored as the byte -4; fromCode(byte) produces the same key, so the lookup still
         * matches.
         */
        AbortOperation          (0xFC),
        ;
        
        private static final SparseArray<TXCP_OpCode> codesByValue = new SparseArray<>();
        static {
    		for (TXCP_OpCode code : TXCP_OpCode.values()) {
    			codesByValue.put(code.getCode(), code);
    		}
        }
        
        public static TXCP_OpCode fromCode(byte code) {
        	return codesByValue.get(code);
        }
        
        private final byte code;
        
        private TXCP_OpCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }
    }

    /**
     * Consumes exactly one byte before dispatching; the returned packet has read the rest of its
     * body from the same decoder.
     */
    public static TXCP_Packet parseTxcpPacket(ByteDecoder bd) {
    	// A wire byte 0xFD is read as 253 and cast to -3, which equals EventPacket's stored (byte)
    	// 0xFD.
    	byte code = (byte) bd.readUnsignedByte();
    	TXCP_TypeCode typeCode = TXCP_TypeCode.fromCode(code);
    	
		if (typeCode == null) {
			log.d("create invalid type code", code);
			return null;
		}
		
		switch (typeCode) {
			case EventPacket:
				return TXCPE_Packet.parseEventPacket(bd);
			case ResponsePacket:
				return TXCPR_Packet.parseResponsePacket(bd);
			default:
				// Both constants have a case, so this is reached only if a type code is added
				// without one.
				throw new AssertionError("Unexpected type code " + typeCode);
			
    	}
    }
    
    protected TXCP_Packet(Type type) {
        super(type);
    }
}
