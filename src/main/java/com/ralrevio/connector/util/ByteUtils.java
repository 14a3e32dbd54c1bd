package com.ralrevio.connector.util;

public class ByteUtils {

    /**
     * A null array gives "null" and an empty one gives "". For example, {0x01, 0xAB} with "" and
     * "," gives "01,AB,", delimiters around every byte.
     */
    public static String joinHex(byte[] bytes, String leadingDelimiter, String trailingDelimiter) {
        if (bytes == null)
            return "null";

        StringBuilder sb = new StringBuilder();

        for (byte b : bytes) {
            sb.append(leadingDelimiter);
            sb.append(ByteUtils.toHex(b));
            sb.append(trailingDelimiter);
        }

        return sb.toString();
    }

    public static String toHex(byte abyte) {
        // A negative byte prints as its unsigned value, e.g. -1 gives "FF".
        return String.format("%02X", abyte);
    }

    public static String toCommaSeparatedHex(byte[] bytes) {
        return joinHex(bytes, "", ",");
    }

    public static int toUnsigned(byte abyte) {
        return (abyte) & 0xff;
    }

    /**
     * Little-endian: byte0 is the low byte. For example, 0x34 and 0x12 give 0x1234 = 4660.
     */
    public static int toUnsignedShort(byte byte0, byte byte1) {
        int s = 0;
        s |= ((long) byte0 & 0xff) << (0 * 8);
        s |= ((long) byte1 & 0xff) << (1 * 8);
        return s;
    }

    /**
     * Little-endian, returned as long so values up to 0xFFFFFFFF stay positive; for example, FF FF
     * FF FF gives 4294967295.
     */
    public static long toUnsignedInt(byte byte0, byte byte1, byte byte2, byte byte3) {
        long s = 0;
        s |= ((long) byte0 & 0xff) << (0 * 8);
        s |= ((long) byte1 & 0xff) << (1 * 8);
        s |= ((long) byte2 & 0xff) << (2 * 8);
        s |= ((long) byte3 & 0xff) << (3 * 8);
        return s;
    }

}
