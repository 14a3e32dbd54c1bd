package com.ralrevio.connector.util;

import logging.Logger2;

public final class ByteUtils2 {
	
	private static final Logger2 log = new Logger2("WFUtility");
	
	/**
	 * Null gives an empty string.
	 */
	public  static String toHexString(byte[] bytes) { 
		if (bytes == null) {
			return "";
		}
		
		StringBuffer hexString = new StringBuffer();
		for (int i=0;i<bytes.length;i++) {
			if (i>0) {
				hexString.append(" ");
				// An extra space is added every 8 bytes, e.g. "00 01 02 03 04 05 06 07  08".
				if (i%8==0) {
					hexString.append(" ");
				}
			}

			// Masking keeps negative bytes as two digits, so -1 prints as FF.
			String byteAsHex = String.format("%02X", bytes[i] & 0xFF);
			hexString.append(byteAsHex);
		}
		return hexString.toString();

	}

	/**
	 * Performs a bitwise or on the two input arrays.
	 */
	public static byte[] bitwiseOr(byte[] bytes1, byte[] bytes2) {
		// The result is as long as the longer array; the shorter one counts as zero past its end.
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
	
}
