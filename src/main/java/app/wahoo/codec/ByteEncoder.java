package app.wahoo.codec;

/**
 * Little-endian writers, the counterpart of ByteUtils' readers.
 */
public class ByteEncoder {

	/**
	 * The IEEE 754 bits of the float, least significant byte first; ByteUtils.toFloatLittleEndian
	 * reads it back.
	 */
	public static byte[] encodeFloat(float value) {
		int bits = Float.floatToIntBits(value);
		return new byte[]{(byte) bits, (byte) (bits >> 8), (byte) (bits >> 16), (byte) (bits >> 24)};
	}
}
