/*
 * Reads a package file holding up to four firmware sections, each introduced by a "; file:" line.
 * It builds FirmwareTransfer objects for the plain and encrypted sections of the requested slot, A
 * or B. Lines before the first recognised marker are dropped, and an unrecognised marker leaves
 * the previous section active. Each getter returns null when its section is absent, and fromFile
 * itself returns null when the file cannot be read.
 */
package com.ralrevio.connector.firmware;

import com.ralrevio.connector.util.io.FileReader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import logging.Logger2;

public class WBFirmwarePackage {
	
public enum WFPackageFirmwareFile
{
	WF_PACKAGE_FIRMWARE_NONE,
	WF_PACKAGE_FIRMWARE_A,
	WF_PACKAGE_FIRMWARE_B,
	WF_PACKAGE_FIRMWARE_A_ENCRYPTED,
	WF_PACKAGE_FIRMWARE_B_ENCRYPTED
}
	private static final Logger2 logger = new Logger2("WBFirmwarePackage");

	private final FirmwareTransfer plain;
	private final FirmwareTransfer encrypted;	
	
	/**
	 * Returns the trimmed text after the colon, so "; file: firmwareA" gives "firmwareA". The
	 * result is an empty string when the line has no colon or has more than one.
	 */
	private static String parseToken(String line)
	{
		String[] tokens = line.split(":");
		return tokens.length == 2 ? tokens[1].trim() : "";
	}
	
	private WBFirmwarePackage(FirmwareTransfer plain, FirmwareTransfer encrypted) {
		this.plain = plain;
		this.encrypted = encrypted;
	}
	
	public static WBFirmwarePackage fromFile(File wfpkg, boolean isFirmwareA)
	{
		logger.debug("fromFile", wfpkg);
		final List<String> lines = new ArrayList<String>();
		final FileReader.ReadLinesResult rslt = FileReader.readLines(wfpkg, lines);
		
		if (rslt != FileReader.ReadLinesResult.SUCCESS)
		{
			logger.warn("fromFile reading file FAILED", wfpkg, rslt);
			return null;
		}
		
		WFPackageFirmwareFile wfpkgFile = WFPackageFirmwareFile.WF_PACKAGE_FIRMWARE_NONE;

		List<String> aLines = new ArrayList<String>();
		List<String> bLines = new ArrayList<String>();
		
		List<String> aeLines = new ArrayList<String>();
		List<String> beLines = new ArrayList<String>();
		
		for (String line : lines)
		{
			if (line.length() <= 0)
				continue;
			
			if (line.startsWith("; file:"))
			{
				String token = parseToken(line);
				if (token.equalsIgnoreCase("firmwareA")) {
					wfpkgFile = WFPackageFirmwareFile.WF_PACKAGE_FIRMWARE_A;
				} else if (token.equalsIgnoreCase("firmwareB")) {
					wfpkgFile = WFPackageFirmwareFile.WF_PACKAGE_FIRMWARE_B;
				} else if (token.equalsIgnoreCase("firmwareA_Encrypted") || token.equalsIgnoreCase("firmwareA_Encyrpted")) {
					wfpkgFile = WFPackageFirmwareFile.WF_PACKAGE_FIRMWARE_A_ENCRYPTED;
				} else if (token.equalsIgnoreCase("firmwareB_Encrypted") || token.equalsIgnoreCase("firmwareB_Encyrpted")) {
					wfpkgFile = WFPackageFirmwareFile.WF_PACKAGE_FIRMWARE_B_ENCRYPTED;
				} else {
					logger.warn("fromFile unexpected file token", token);
				}
			}
			else
			{
				switch (wfpkgFile) {
				case WF_PACKAGE_FIRMWARE_A:
					aLines.add(line);
					break;
				case WF_PACKAGE_FIRMWARE_B:
					bLines.add(line);
					break;
				case WF_PACKAGE_FIRMWARE_A_ENCRYPTED:
					aeLines.add(line);
					break;
				case WF_PACKAGE_FIRMWARE_B_ENCRYPTED:
					// This case falls through into the NONE case, which only breaks.
					beLines.add(line);
				case WF_PACKAGE_FIRMWARE_NONE:
					break;
				}
			}
		}
		
		final FirmwareTransfer plain;
		final FirmwareTransfer encrypted;

		if (isFirmwareA)
		{
			logger.info("fromFile creating package for firmware A");

			if (aLines.size() > 0)
			{
				logger.info("fromFile firmwareA (plain) supported");
				plain = new FirmwareTransfer();
				// The transfer is kept even when loadLines reports a parse failure, and reset()
				// must still be called on it before sending.
				plain.loadLines(aLines);
			}
			else
			{
				logger.warn("fromFile firmwareA (plain) not supported");
				plain = null;
			}

			if (aeLines.size() > 0)
			{
				logger.info("fromFile firmwareA (encrypted) supported");
				encrypted = new FirmwareTransfer();
				encrypted.loadLines(aeLines);
			}
			else
			{
				logger.warn("fromFile firmwareA (encrypted) not supported");
				encrypted = null;
			}
		}
		else
		{
			logger.info("fromFile creating package for firmware B");
			
			if (bLines.size() > 0)
			{
				logger.info("fromFile firmwareB (plain) supported");

				plain = new FirmwareTransfer();
				plain.loadLines(bLines);
			}
			else
			{
				logger.warn("fromFile firmwareB (plain) not supported");

				plain = null;
			}

			if (beLines.size() > 0)
			{
				logger.info("fromFile firmwareB (encrypted) supported");

				encrypted = new FirmwareTransfer();
				encrypted.loadLines(beLines);
			}
			else
			{
				logger.warn("fromFile firmwareB (encrypted) not supported");
				encrypted = null;
			}
		}
		
		// A package is returned even when both transfers are null.
		return new WBFirmwarePackage(plain, encrypted);
	}

	public FirmwareTransfer getEncrypted() {
		return encrypted;
	}

	public FirmwareTransfer getPlain() {
		return plain;
	}
}
