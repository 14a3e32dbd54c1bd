/*
 * Static helpers that format bytes as hex text, OR two byte arrays together, and read unsigned
 * little-endian integers from bytes.
 */
package com.ralrevio.connector.util;

import logging.Logger2;

public class ByteUtils {

    private static final Logger2 log = new Logger2("WFUtility");
    
    public  static String toHexString(byte[] bytes) { 
        if (bytes == null) {
            return "";
        }
        
        StringBuffer hexString = new StringBuffer();
        // Bytes are separated by one space, with an extra space before each index that is a
        // multiple of 8. Nine bytes 00 to 08 therefore give "00 01 02 03 04 05 06 07  08".
        for (int i=0;i<bytes.length;i++) {
            if (i>0) {
                hexString.append(" ");
                if (i%8==0) {
                    hexString.append(" ");
                }
            }

            String byteAsHex = String.format("%02X", bytes[i] & 0xFF);
            hexString.append(byteAsHex);
        }
        return hexString.toString();

    }

    /**
     * Performs a bitwise or on the two input arrays.
     */
    public static byte[] bitwiseOr(byte[] bytes1, byte[] bytes2) {
        // The result is as long as the longer input, and bytes past the end of the shorter one
        // count as zero, so {0x01, 0x02} with {0x10} gives {0x11, 0x02}.
        int len = Math.max(bytes1.length, bytes2.length);
        byte[] ans = new byte[len];
        int i = 0;
        while (i < len) {
            if (i < bytes1.length) {
                ans[i] = bytes1[i];
            }
            if (i+1 <= bytes2.length) {
                ans[i] |=  bytes2[i];
            }
            i++;
        }
        return ans;
    }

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

    /**
     * Formatter prints a negative byte as its unsigned value, so (byte) -1 gives FF.
     */
    public static String toHex(byte abyte) {
        return String.format("%02X", abyte);
    }

    /**
     * Every byte, the last one included, is followed by a comma, so {0x0A, 0xFF} gives "0A,FF,".
     */
    public static String toCommaSeparatedHex(byte[] bytes) {
        return joinHex(bytes, "", ",");
    }

    public static int toUnsigned(byte abyte) {
        return (abyte) & 0xff;
    }

    /**
     * byte0 is the low byte, so 0x34, 0x12 gives 0x1234 (4660), and results stay within 0 to
     * 65535.
     */
    public static int toUnsignedShort(byte byte0, byte byte1) {
        int s = 0;
        s |= ((long) byte0 & 0xff) << (0 * 8);
        s |= ((long) byte1 & 0xff) << (1 * 8);
        return s;
    }

    /**
     * Little-endian like toUnsignedShort; a long is returned so values up to 2^32 - 1 stay
     * positive.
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
