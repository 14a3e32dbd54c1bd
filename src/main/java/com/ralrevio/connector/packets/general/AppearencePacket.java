package com.ralrevio.connector.packets.general;

import android.util.SparseArray;

import com.ralrevio.connector.packets.Packet;

import app.wahoo.codec.ByteDecoder;

public class AppearencePacket extends Packet {
	
	/**
	 * Codes follow the Bluetooth GAP Appearance layout: the upper ten bits are the category and
	 * the low six bits the subtype. For example, 833 = 13 × 64 + 1 is subtype 1 of the generic
	 * heart rate sensor (832). Every GEN_ entry is a multiple of 64, so its subtype is 0.
	 */
	public enum AppearenceType {
		UNKNOWN (0),
		GEN_PHONE (64),
		GEN_COMPUTER (128),
		GEN_WATCH (192),
		WAT_SPORTS (193),/*Watch: Sports watch*/
		GEN_CLOCK (256),
		GEN_DISP (320),
		GEN_REMOTE (384),
		GEN_EYEGLASS (448),
		GEN_TAG (512),/*tag*/
		GEN_KEYRING (576),/*keyring*/
		GEN_MEDIA (640),/*media player*/
		GEN_BARCODE (704),/*barcode scanner*/
		GEN_THERMOMETER (768),
		THERMO_EAR (769),/*Thermometer: Ear*/
		GEN_HRM (832),/*Heart Rate Sensor*/
		HRM_BELT (833),/*Heart Rate Belt: Heart Rate Sensor*/
		GEN_BLOOD_PRESSURE (896),/*blood pressure*/
		BLOOD_PRESSUE_ARM (897),/*Blood Pressure: Arm*/
		BLOOD_PRESSURE_WRITST (898),/*Blood Pressure: Wrist*/
		HID (960),/*Human Interface Device*/
		KEYBOARD (961),/*Human Interface Device: keyboard*/
		MOUSE (962),/*Human Interface Device: mouse*/
		JOYSTICK (963),/*Human Interface Device: joystick*/
		GAMEPAD (964),/*Human Interface Device: gamepad*/
		DIGITIZER_TABLET (965),/*Human Interface Device: digitizertablet*/
		CARD_READER (966),/*Human Interface Device: card reader*/
		DIGITAL_PEN (967),/*Human Interface Device: digital pen*/
		BARCODE_SCANNER (968),/*Human Interface Device: barcode scanner*/
		GEN_GLUCOSE_METER (1024),/*Glucose meter*/
		GEN_RUN_WALK (1088),/*Running Walking Sensor*/
		RUN_WALK_INSHOE (1089),/*Running Walking Sensor: In-Shoe*/
		RUN_WALK_ON_SHOE (1090),/*Running Walking Sensor: On-Shoe*/
		RUN_WALK_ONHIP (1091),/*Running Walking Sensor: On-Hip*/
		GEN_CYC (1152),/*Cycling*/
		CYC_COMPUTER (1153),/*Cycling: Cycling Computer*/
		CYC_SPEED (1154),/*Cycling: Speed Sensor*/
		CYC_CADENCE (1155),/*Cycling: Cadence Sensor*/
		CYC_POWER (1156),/*Cycling: Power Sensor*/
		CYC_SPEED_CADENCE (1157),/*Cycling: Speed and Cadence Sensor*/
		GEN_PULSE_OXIMETER (3136),/*Pulse Oximeter*/
		FINGERTIP (3137),/*Pulse Oximeter: Fingertip*/
		WRIST_WORN (3138),/* Pulse Oximeter: Wrist Worn*/
		GEN_WEIGHT_SCALE (3200),/*Weight Scale*/
		GEN_OUTDOOR_SPORTS (5184),/*Outdoor sports activity*/
		LOCATION_DISP_DEVICE (5185),/*Location Display Device*/
		LOCATION_NAVIGATION_DISP_DEVICE (5186),/*Location and Navigation Display Device*/
		LOCATION_POD (5187),/*Location Pod*/
		LOCATION_NAVIGATION_POD (5188);/*Location and Navigation Pod*/

		private static final SparseArray<AppearenceType> codesByValue = new SparseArray<>();
		
		static {
			for (AppearenceType aduc : AppearenceType.values()) {
				codesByValue.put(aduc.getCode(), aduc);
			}
		}
		
		/**
		 * Returns null, not UNKNOWN, for any code missing from the table, including subtypes not
		 * listed here.
		 */
		public static AppearenceType fromCode(int code) {
			return codesByValue.get(code);
		}
		private final int code;

		private AppearenceType(int code) {
			this.code = code;
		}
		public int getCode(){
			return this.code;
		}
	}
	private final AppearenceType appearanceType;
	
	public AppearencePacket(ByteDecoder bd) {
		super(Packet.Type.AppearencePacket);
		// Appearance is a 16-bit unsigned value. An unlisted value leaves appearanceType null.
		appearanceType = AppearenceType.fromCode(bd.readUnsignedShort());
	}

	@Override
	public String toString() {
		return "AppearencePacket [appearance=" + appearanceType+ "]";
	}

}
