/*
 * Decodes TXCP event packets. parseTxcpPacket has already consumed the event-type byte;
 * parseEventPacket reads the event code that follows, maps it through TXCP_EventCode's byte-keyed
 * table and constructs the matching event class, which reads the rest of the decoder. An unknown
 * code is logged and gives null, and None gives null without logging.
 */
package com.ralrevio.connector.packets.txcp;

import android.util.SparseArray;

import com.ralrevio.connector.packets.Packet;

import app.wahoo.codec.ByteDecoder;

import logging.Logger2;

/**
 * Base class for all received TXCPE (event) packets.
 */
public class TXCPE_Packet extends TXCP_Packet {
    
    private static final Logger2 log = new Logger2("TXCPE_Packet");
    
    public enum TXCP_EventCode {
        
        None                    (0),
        
        /**
         * Device activity recording has started.
         */
        ActivityStarted         (2),
        
        /**
         * Device activity recording has ended.
         */
        ActivityEnded           (3),
        
        /**
         * A block of summary entries, each describing one recorded activity.
         */
        SummariesPart           (0x64),
        
        /**
         * Part of a recorded activity.
         */
        ActivityPart            (0x65),
        
        /**
         * Part of a full dump.
         */
        DumpPart                (0x66),
        ;
        
        /**
         * Keys are sign-extended byte codes; all codes here are below 0x80, so each key equals its
         * listed value.
         */
        private static final SparseArray<TXCP_EventCode> codesByValue = new SparseArray<>();
        static {
    		for (TXCP_EventCode code : TXCP_EventCode.values()) {
    			codesByValue.put(code.getCode(), code);
    		}
        }
        
        /**
         * Returns null for bytes with no constant, for example 1.
         */
        public static TXCP_EventCode fromCode(byte code) {
        	return codesByValue.get(code);
        }
        
        private final byte code;

        private TXCP_EventCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }
    }
    
	public static TXCPE_Packet parseEventPacket(ByteDecoder bd) {
		bd.checkPosition(1);
		// readUnsignedByte yields 0 to 255; the cast turns it back into the signed byte form that
		// fromCode and the stored codes use.
		byte code = (byte) bd.readUnsignedByte();
		TXCP_EventCode eventCode = TXCP_EventCode.fromCode(code);
		
		if (eventCode == null) {
			log.d("create invalid event code", code);
			return null;
		}
		
		switch (eventCode) {
			case ActivityEnded:
				return new ActivityEndedPacket(bd);
			case ActivityPart:
				return new ActivityPartPacket(bd);
			case DumpPart:
				return new DumpPartPacket(bd);
			case None:
				return null;
			case ActivityStarted:
				return new ActivityStartedPacket(bd);
			case SummariesPart:
				return new SummariesPartPacket(bd);
			default:
				// Every constant has a case above, so this is reached only if a constant is added
				// without a matching case.
				throw new AssertionError("Unexpected event code " + eventCode);
			}
	}

    protected TXCPE_Packet(Type type) {
        super(type);
    }

}
