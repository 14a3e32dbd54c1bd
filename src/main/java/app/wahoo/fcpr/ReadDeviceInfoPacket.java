/*
 * Parses the response to the device-info request, whose bytes buildRequest produces. On success
 * the constructor copies fixed byte positions into fields; on failure every field is zero. The
 * getters return those raw signed bytes.
 */
package app.wahoo.fcpr;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.firmware.FCP_Packet;
import com.ralrevio.connector.packets.firmware.response.FCPR_Packet;

import java.util.Arrays;

public class ReadDeviceInfoPacket extends FCPR_Packet {
	
	private final byte[] productId = new byte[2];
	private final byte vendorId;
	private final byte hardwareVersion;
	private final byte[] modelNumber = new byte[2];
	private final byte[] deviceCapabilities = new byte[2];
	private final byte[] bootloaderVersion = new byte[4];
	private final byte wahooBluePlatform;
	
	public ReadDeviceInfoPacket(byte[] rspData) {
		super(Packet.Type.FCPR_ReadDeviceInfoPacket, rspData);	
		
		// A successful response must hold at least 14 bytes, since indexes 2 through 13 are read
		// unconditionally; the first two bytes are not copied here.
		if( isSuccess() ){
					
			productId[0] = rspData[2];
			productId[1] = rspData[3];
			
			vendorId = rspData[4];
			
			hardwareVersion = rspData[5];
			
			modelNumber[0] = rspData[6];
			modelNumber[1] = rspData[7];
			
			deviceCapabilities[0] = rspData[8];
			deviceCapabilities[1] = rspData[9];
			
			bootloaderVersion[0] = rspData[10];
			bootloaderVersion[1] = rspData[11];
			bootloaderVersion[2] = rspData[12];
			bootloaderVersion[3] = rspData[13];
			
			// Index 14 is optional: a 14-byte response gets platform value 2, while a failed
			// response gets 0.
			if( rspData.length > 14 )
			   wahooBluePlatform = rspData[14];
			else
			   wahooBluePlatform = 2;	
			
		} else {
			// The final byte fields must be assigned on both paths; on failure they and the array
			// contents are set to zero.
			productId[0] = 0;
			productId[1] = 0;
			
			vendorId = 0;
			
			hardwareVersion = 0;
			
			modelNumber[0] = 0;
			modelNumber[1] = 0;
			
			deviceCapabilities[0] = 0;
			deviceCapabilities[1] = 0;
			
			bootloaderVersion[0] = 0;
			bootloaderVersion[1] = 0;
			bootloaderVersion[2] = 0;
			bootloaderVersion[3] = 0;
			
			wahooBluePlatform = 0;
		}
	}
	
	/**
	 * @return byte array as command for requesting info.
	 */
	public static byte[] buildRequest(){
		// The request is the read-device-info opcode followed by two fixed bytes.
		return new byte[] { FCP_Packet.FCP_OpCode.READ_DEVICE_INFO.getCode(), (byte) 0xEE,(byte) 0xFC };
	}
	
	public byte getVendorId() {
		return vendorId;
	}

	public byte getWahooBluePlatform() {
		return wahooBluePlatform;
	}

	@Override
	public String toString() {
		return "FCPR_ReadDeviceInfoPacket [productId=" + Arrays.toString(productId) + ", vendorId=" + vendorId
				+ ", hardwareVersion=" + hardwareVersion + ", modelNumber=" + Arrays.toString(modelNumber)
				+ ", deviceCapabilities=" + Arrays.toString(deviceCapabilities) + ", bootloaderVersion="
				+ Arrays.toString(bootloaderVersion) + ", wahooBluePlatform=" + wahooBluePlatform + ", isSuccess()="
				+ isSuccess() + "]";
	}

	/**
	 * Valid indexes are 0 and 1, and anything else throws ArrayIndexOutOfBoundsException; bytes
	 * above 0x7F come back negative.
	 */
	public byte getDeviceCapability( int val){
		return deviceCapabilities[val];
	}
	
	public byte getHardwareVersion(){
		return hardwareVersion;
	}
	
	public byte getModelNumber( int val ){
		return modelNumber[val];
	}
	
	public byte getProductId( int val ){
		return productId[val];
	}
}
