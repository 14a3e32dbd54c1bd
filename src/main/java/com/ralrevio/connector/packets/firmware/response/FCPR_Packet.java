/*
 * Decodes firmware-control responses, whose payload starts with the op code being answered
 * followed by a response code. parseResponse reads payload[0] and picks the concrete response
 * class. Every subclass constructor passes the payload up to this constructor, which decodes
 * payload[1] into rspCode, so all responses share getRspCode and isSuccess. Subclasses such as
 * BootloadVersionPacket check isSuccess before reading any further bytes.
 */
package com.ralrevio.connector.packets.firmware.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.firmware.FCP_Packet;

import app.wahoo.fcpr.DisableDebugPacket;
import app.wahoo.fcpr.DisableJtagPacket;
import app.wahoo.fcpr.EnableDebugPacket;
import app.wahoo.fcpr.EnableJtagPacket;
import app.wahoo.fcpr.GoToNordicDfuModePacket;
import app.wahoo.fcpr.ReadDeviceInfoPacket;
import app.wahoo.fcpr.SelfTestCommandPacket;

import logging.Logger2;

/**
 * Abstract base class for all received FCPR packets.
 */
public abstract class FCPR_Packet extends FCP_Packet {
    
    private static final Logger2 log = new Logger2("FCPR_Packet");

    /**
     * Result codes the device returns in byte 1 of every firmware response.
     */
    protected enum FCP_RspCodes {
        RESERVED                (0x00),
        SUCCESS                 (0x01),
        UNSPECIFIED_ERROR       (0x02),
        INIT_DATA_TRANSFER_FAILED(0x03),
        WRONG_STATE             (0x04),    // Command not allowed in the current state
        OPCODE_NOT_SUPPORTED    (0x05),
        NOT_READY               (0x06),
        ENABLE_DEBUG_FAILED     (0x07),
        AUTHENTICATION_FAILED   (0x08),
        DEVICE_INFO_MISMATCH    (0x09);
        
        /**
         * Linear scan over the ten constants; any byte without a match, for example 0x0A, is
         * reported as UNSPECIFIED_ERROR, so this never returns null.
         */
        public static FCP_RspCodes fromCode(byte code) {
        	for (FCP_RspCodes rspCode : FCP_RspCodes.values()) {
        		if (rspCode.getCode() == code){
        			return rspCode;
        		}
        	}
        	return FCP_RspCodes.UNSPECIFIED_ERROR;
        }

        private final byte code;
        
        private FCP_RspCodes(int code) {
            this.code = (byte) code;
        }
        
        public byte getCode() {
            return code;
        }
    }
    
    /**
     * Called from FCP_Packet.fromCharacteristic for RESPONSE packets; the payload must hold at
     * least two bytes, because the subclass constructors read index 1.
     */
    public static FCPR_Packet parseResponse(byte[] payload) {
    	final FCP_OpCode fcpOpCode = FCP_OpCode.fromCode(payload[0]);
    	
    	switch (fcpOpCode) {
			case GET_BOOTLOAD_VERSION:
				return new BootloadVersionPacket(payload);
			case INIT_DATA_TRANSFER:
				return new InitDataTransferPacket(payload);
			case END_TRANSFER:
				return new EndTransferPacket(payload);
			case ENABLE_DEBUG:
                return new EnableDebugPacket(payload);
			case DISABLE_DEBUG:
                return new DisableDebugPacket(payload);
 			case ENABLE_JTAG:
                return new EnableJtagPacket(payload);
			case DISABLE_JTAG:
                return new DisableJtagPacket(payload);
			case READ_DEVICE_INFO:
                return new ReadDeviceInfoPacket(payload);
			case SELF_TEST_COMMAND:
                return new SelfTestCommandPacket(payload);
			case GOTO_NORDIC_DFU_MODE:
                return new GoToNordicDfuModePacket(payload);
			// Op codes with no response class here, such as DATA_PACKET or REBOOT, are logged and
			// give null.
			default:
		        log.d("create unexpected FCPR op code", fcpOpCode);
        }
    	
    	return null;
    }
    

    private final FCP_RspCodes rspCode;
    

    /**
     * Decodes payload[1]; this runs before any subclass constructor body, so subclasses can call
     * isSuccess while they decode.
     */
    protected FCPR_Packet(Type type, byte[] payload) {
        super(type);
    	rspCode = FCP_RspCodes.fromCode(payload[1]);
    }
    
    public FCP_RspCodes getRspCode() {
    	return rspCode;
    }
    
    /**
     * Returns if this response packet is a success. 
     * 
     * @return True if this response packet is a success. 
     */
    public boolean isSuccess() {
        // True only for code 0x01; unknown codes were mapped to UNSPECIFIED_ERROR and therefore
        // count as failure.
        return rspCode == FCP_RspCodes.SUCCESS;
    }

}
