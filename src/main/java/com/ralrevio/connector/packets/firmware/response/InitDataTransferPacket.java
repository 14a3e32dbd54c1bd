/*
 * Builds the INIT_DATA_TRANSFER request and decodes the device's reply to it.
 * buildInitTransferRequest writes the op code, a 32-bit length and an image bitmask, and appends
 * device identity bytes only when a successful ReadDeviceInfoPacket is supplied. The reply
 * constructor reads two optional trailing bytes and records separately whether each one was
 * present, so callers can tell a real value from a default.
 */
package com.ralrevio.connector.packets.firmware.response;

import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

import app.wahoo.fcpr.ReadDeviceInfoPacket;

import logging.Logger2;

public class InitDataTransferPacket extends FCPR_Packet {
	
	private static final Logger2 log = new Logger2("FCPR_InitDataTansferPacket");
	
	/**
	 * The length is written little-endian in four bytes, and any bits above 32 are dropped:
	 * 0x00012345 becomes 0x45, 0x23, 0x01, 0x00 at offsets 1 to 4.
	 */
	public static byte[] buildInitTransferRequest(long totalDataLength, byte fwImageBitmask, ReadDeviceInfoPacket readDeviceInfoPacket) {
		
		// 20 bytes is more than the largest request, which is 6 header bytes plus 8 device-info
		// bytes (14); the unused tail is trimmed at the end.
		final byte[] bytes = new byte[20];
		int offset = 0;
		
		bytes[offset++] = FCP_OpCode.INIT_DATA_TRANSFER.getCode();
		bytes[offset++] = (byte) totalDataLength;
		bytes[offset++] = (byte) (totalDataLength >> 8);
		bytes[offset++] = (byte) (totalDataLength >> 16);
		bytes[offset++] = (byte) (totalDataLength >> 24);
		bytes[offset++] = fwImageBitmask;
		
		// Device info is only appended when it was read successfully
		if (readDeviceInfoPacket != null && readDeviceInfoPacket.isSuccess()) {
			log.f("sendInitTransferRequest add device info", readDeviceInfoPacket);
			bytes[offset++] = readDeviceInfoPacket.getProductId(0);
			bytes[offset++] = readDeviceInfoPacket.getProductId(1);
			bytes[offset++] = readDeviceInfoPacket.getVendorId();
			bytes[offset++] = readDeviceInfoPacket.getHardwareVersion();
			bytes[offset++] = readDeviceInfoPacket.getModelNumber(0);
			bytes[offset++] = readDeviceInfoPacket.getModelNumber(1);
			bytes[offset++] = readDeviceInfoPacket.getDeviceCapability(0);
			bytes[offset++] = readDeviceInfoPacket.getDeviceCapability(1);
		}
		
		// Returns exactly the bytes written: 6 without device info, 14 with it.
		return Arrays.copyOfRange(bytes, 0, offset);
	}
	
	private final boolean supportsEncryption;
	private final boolean supportsEncryptionKnown;

	private final boolean bootloaderCommandVersionKnown;
	private final byte bootloaderCommandVersion;
	

	/**
	 * The response code was decoded by the superclass; bytes 2 and 3 are optional, so a 2-byte
	 * reply leaves both Known flags false.
	 */
	public InitDataTransferPacket(byte[] payload) {
		super(Packet.Type.FCPR_InitDataTansferPacket, payload);
		
		if (payload.length > 2) {
			// The payload byte is signed, so only 0x01 to 0x7F read as true; 0x00 and 0x80 to 0xFF
			// read as false.
			supportsEncryption = payload[2] > 0;
			supportsEncryptionKnown = true;
		} else {
			log.d("construct failed to decode supportsEncryption");
			// With no byte to read, encryption support is assumed, and supportsEncryptionKnown =
			// false marks this value as a default.
			supportsEncryption = true;
			supportsEncryptionKnown = false;
		}
		
		if (payload.length > 3) {
			bootloaderCommandVersionKnown = true;
			bootloaderCommandVersion = payload[3];
		} else {
			log.d("construct failed to decode bootloaderCommandVersion");
			bootloaderCommandVersionKnown = false;
			// 0 is only a placeholder here; check getBootloaderCommandVersionKnown before using
			// it.
			bootloaderCommandVersion = 0;
		}
	}

	@Override
	public String toString() {
		return "FCPR_InitDataTansferPacket [supportsEncryption=" + supportsEncryption
				+ ", supportsEncryptionKnown=" + supportsEncryptionKnown
				+ ", bootloaderCommandVersionKnown=" + bootloaderCommandVersionKnown
				+ ", bootloaderCommandVersion=" + bootloaderCommandVersion
				+ ", getRspCode()=" + getRspCode() + "]";
	}

	public byte getBootloaderCommandVersion() {
		return bootloaderCommandVersion;
	}

	public boolean getBootloaderCommandVersionKnown() {
		return bootloaderCommandVersionKnown;
	}

	public boolean getSupportsEncryption() {
		return supportsEncryption;
	}

	public boolean getSupportsEncryptionKnown() {
		return supportsEncryptionKnown;
	}

}
