package com.ralrevio.connector.util.btle;

import android.util.SparseArray;

import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.devices.btle.BTLEService;

import app.wahoo.codec.ByteUtils;

import logging.Logger2;

import java.util.Collection;
import java.util.HashSet;

/**
 * Helper for parsing the BTLE advertising data supplied during a BTLE Scan
 */
public class BTLEScanRecord {
	
	private static final Logger2 log = new Logger2("BTLEScanRecord");
	
	public enum AdvertisingDataType {
        /**
         * Bit field with general Bluetooth Low Energy flags, for example, device discoverability mode and compatibility.
         * One octet size.
         */
        FLAGS(0x01),
        
        /**
         * Incomplete list of 16-bit service class UUIDs.
         * Multiple octets size.
         */
        INCOMPLETE_UUIDS_16(0x02),
        
        /**
         * Complete list of 16-bit service class UUIDs.
         * Multiple octets size.
         */
        COMPLETE_UUIDS_16(0x03),
        
        /**
         * Incomplete list of 32-bit service class UUIDs.
         * Multiple octets size.
         */
        INCOMPLETE_UUIDS_32(0x04),
        
        /**
         * Complete list of 32-bit service class UUIDs.
         * Multiple octets size.
         */
        COMPLETE_UUIDS_32(0x05),
        
        /**
         * Incomplete list of 128-bit service class UUIDs.
         * Multiple octets size.
         */
        INCOMPLETE_UUIDS_128(0x06),
        
        /**
         * Complete list of 128-bit service class UUIDs.
         * Multiple octets size.
         */
        COMPLETE_UUIDS_128(0x07),
        
        /**
         * Shortened device name.
         * Multiple octets size.
         */
        SHORT_LOCAL_NAME(0x08),
        
        /**
         * Complete device name.
         * Multiple octets size.
         */
        COMPLETE_LOCAL_NAME(0x09);

        private final byte code;

        /**
         * Lookup table from code to type, filled once from values().
         */
        private static final SparseArray<AdvertisingDataType> typesByCode;

        static {
            typesByCode = new SparseArray<AdvertisingDataType>();
            for (AdvertisingDataType type : AdvertisingDataType.values()) {
                typesByCode.put(type.getCode(), type);
            }
        }

        AdvertisingDataType(int aCode) {
            // Codes fit in a byte.
            this.code = (byte) aCode;
        }

        public static AdvertisingDataType fromCode(int code) {
            // Returns null for codes not in this enum.
            return typesByCode.get((code));
        }
        
        public int getCode() {
            return code;
        }
    }
	
	/**
	 * When several services are advertised, the first match in this order wins; returns null if
	 * none match.
	 */
	public static SensorType getSensorType(byte[] scanRecord) {
		SensorType t = null;
		Collection<BTLEService.Type> serviceTypes = parseServiceTypes(scanRecord) ;
		if (serviceTypes.contains(BTLEService.Type.HEARTRATE)) {
			t = SensorType.HEARTRATE;
		} else if (serviceTypes.contains(BTLEService.Type.CYC_SPEED_CADENCE)) {
			t = SensorType.BIKE_SPEED_CADENCE;
		} else if (serviceTypes.contains(BTLEService.Type.CYC_POWER_METER)) {
			t = SensorType.BIKE_POWER;
		} else if (serviceTypes.contains(BTLEService.Type.DISPLAY)) {
			t = SensorType.DISPLAY;
		} else if (serviceTypes.contains(BTLEService.Type.RUN_SPEED_CADENCE)) {
			t = SensorType.FOOTPOD;
		}
		
		return t;

	}
	
	/**
	 * Each advertising structure is a length byte, then a type byte and data; the length covers
	 * type and data. Duplicate services collapse in the set.
	 */
	public static Collection<BTLEService.Type> parseServiceTypes(byte[] scanRecord) {
		Collection<BTLEService.Type> result = new HashSet<BTLEService.Type>();
		
		int offset = 0;
		while (offset < scanRecord.length) {
			int complexSensorType = -1;
			// Bytes are signed, so a length above 127 reads as negative and stops parsing, as does
			// a zero length.
			int typeLength = scanRecord[offset];
			// Stops if no type byte follows the length.
			if (typeLength <= 0 || offset + 1 >= scanRecord.length) {
				break;
			}
			AdvertisingDataType advertisingDataType = AdvertisingDataType.fromCode(scanRecord[offset+1]);
			if (advertisingDataType != null) {
				switch (advertisingDataType) {
				case COMPLETE_UUIDS_16:
				case INCOMPLETE_UUIDS_16:
					// the length of a 16 bit UUID is 2; only the first UUID is read
					if (offset + 3 < scanRecord.length) {
						// Only the first UUID is read, little-endian.
						complexSensorType = ByteUtils.toUnsignedShortLittleEndian(scanRecord[offset + 2], scanRecord[offset + 3]);
					}
					break;
				case COMPLETE_UUIDS_128:
				case INCOMPLETE_UUIDS_128:
					// Bytes 14 and 15 are data bytes 12 and 13, where a 128-bit UUID built on the
					// Bluetooth base UUID holds its 16-bit short id.
					if (offset + 15 < scanRecord.length) {
						complexSensorType = ByteUtils.toUnsignedShortLittleEndian(scanRecord[offset + 14], scanRecord[offset + 15]);
					}
				case COMPLETE_LOCAL_NAME:
				case COMPLETE_UUIDS_32:
				case FLAGS:
				case INCOMPLETE_UUIDS_32:
				case SHORT_LOCAL_NAME:
					break;
				default:
					break;
				}
			}
			if (complexSensorType != -1) {
				// Unknown service ids are skipped.
				BTLEService.Type t = BTLEService.Type.fromCode(complexSensorType);			
				if (t != null) {
					result.add(t);
				} 
			} 
			// Skips the length byte plus the length it gives.
			offset += typeLength + 1;
		}
		return result;
	}
	
}
