package app.wahoo.codec;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Utility methods to handle byte encoding as required by encode/decode methods (Codecs)
 */
public class ByteUtils {

	/**
	 * Returns a single float value given four bytes in little endian order. 
	 */
	public static float toFloatLittleEndian( byte lsb, byte ls, byte ms, byte msb ){
		// Example: bytes 00 00 80 3F give 1.0f.
		byte[] b = new byte[4];
		b[0] = lsb;
		b[1] = ls;
		b[2] = ms;
		b[3] = msb;
		
		// Create new byte buffer
		ByteBuffer buf = ByteBuffer.wrap(b);
		// Make sure little endian architecture is set
		buf.order(ByteOrder.LITTLE_ENDIAN);
		// Create a float out of the bytebuffer
		FloatBuffer fb  = buf.asFloatBuffer();
		
	
		return fb.get();
	}

	/**
	 * Returns the signed short value given little endian order. 
	 * @param lsb Least significant byte
	 * @param ms Most significant byte
	 * @return signed short value
	 */
	public static int toSignedShortLittleEndian( byte lsb, byte ms){
		// BigInteger reads big-endian two's complement, so ms goes first. The result is -32768 to
		// 32767; for example lsb 0xFE and ms 0xFF give -2.
		return new BigInteger(new byte[] {ms, lsb}).intValue(); 
	}
	
	
	/**
	 * Returns the unsigned short value in little endian order.
	 * @return unsigned short value
	 */
	public static int  toUnsignedShortLittleEndian ( byte lsb, byte ms ){
		// Example: lsb 0x34 and ms 0x12 give 0x1234 = 4660; the range is 0 to 65535.
		return toUnsigned(lsb) | toUnsigned(ms)<<8;
	}
	
	/**
	 * Returns the unsigned 3-byte (24 bit) int value given little endian order.
	 * Word order is LSBFIRST: least significant byte first.
	 * @param b1 Byte 1
	 * @param b2 Byte 2
	 * @param b3 Byte 3
	 * @return The byte bits as int, unsigned.
	 */
	public static int toUnsignedInt24LittleEndian( byte b1, byte b2, byte b3 ) {
		// Result is in the range 0 to 16777215.
		return toUnsigned(b1) | toUnsigned(b2)<<8 | toUnsigned(b3)<<16;
	}

    /**
     * Returns the unsigned 4-byte (32 bit) value given little endian order.
     * Word order is LSBFIRST: least significant byte first.
     * @param b1 Byte 1
     * @param b2 Byte 2
     * @param b3 Byte 3
     * @param b4 Byte 4
     * @return The byte bits as long, unsigned.
     */
    public static long toUnsignedInt32LittleEndian( byte b1, byte b2, byte b3, byte b4 ) {
        // Each byte is cast to long before shifting, so a top byte of 0x80 or more does not make
        // the value negative. The range is 0 to 4294967295.
        return (long)toUnsigned(b1) | (long)toUnsigned(b2)<<8 |
                (long)toUnsigned(b3)<<16 | (long)toUnsigned(b4)<<24;
    }
    
    /**
	 * Covert byte to int unsigned.
	 * E.g. convert byte (FF) to int 255 (000000FF).
	 * @return unsigned int.
	 */
	public static int toUnsigned( byte octet ){
		// The mask drops sign extension: byte -1 becomes 255.
		return 0xff & octet;
	}

	/**
	 * Calculate a 16-bit Cyclic Redundancy Check (CRC16) value from the
	 * original byte array.
	 * 
	 * @param  data  Input data
	 * @return 16-bit CRC value
	 */
	public static int crc16(byte[] data){
        // A fresh Crc16 is used on every call, so each result starts from 0xFFFF.
        return new Crc16().update(data).getValue();
	}

	
}
