/*
 * Decodes one battery status byte into four two-bit fields (presence, discharging, charging and
 * critical level), each mapped to its own enum. Every enum's fromCode returns UNKNOWN for an
 * unmatched code. The fields are final and set once by a constructor, and the no-argument
 * constructor marks all four as UNKNOWN.
 */
package com.ralrevio.connector.data;

public class BTLEBatteryPowerState {
	
public enum Present {
	UNKNOWN(0),
	NOT_SUPPORTED(1),
	NOT_PRESENT(2),
	PRESENT(3);
	
	private final int code;
	private Present(int code) {
		this.code = code;
	}
	/**
	 * Linear scan over the constants. Because the byte constructor masks each field to 0–3, every
	 * value it passes matches one constant here.
	 */
	public static Present fromCode(int code) {
		for(Present p : values())
			if(p.getCode() == code)
				return p;
		return UNKNOWN;
	}
	public int getCode() {
		return code;
	}
}

public enum Discharging {
	UNKNOWN(0),
	NOT_SUPPORTED(1),
	NOT_DISCHARGING(2),
	DISCHARGING(3);
	
	private final int code;
	private Discharging(int code) {
		this.code = code;
	}
	public static Discharging fromCode(int code) {
		for(Discharging d : values())
			if(d.getCode() == code)
				return d;
		return UNKNOWN;
	}
	public int getCode() {
		return code;
	}
}

public enum Charging {
	UNKNOWN(0),
	NOT_CHARGEABLE(1),
	NOT_CHARGING(2),
	CHARGING(3);
	
	private final int code;
	private Charging(int code) {
		this.code = code;
	}
	public static Charging fromCode(int code) {
		for(Charging c : values())
			if(c.getCode() == code)
				return c;
		return UNKNOWN;
	}
	public int getCode() {
		return code;
	}
}

public enum Critical {
	UNKNOWN(0),
	NOT_SUPPORTED(1),
	GOOD_LEVEL(2),
	CRITICALLY_LOW_LEVEL(3);
	
	private final int code;
	private Critical(int code) {
		this.code = code;
	}
	public static Critical fromCode(int code) {
		for(Critical c : values())
			if(c.getCode() == code)
				return c;
		return UNKNOWN;
	}
	public int getCode() {
		return code;
	}
}

	protected final Present present;
	protected final Discharging discharging;
	protected final Charging charging;
	protected final Critical critical;
	
	protected BTLEBatteryPowerState(Present present, Discharging discharging, Charging charging, Critical critical) {
		this.present = present;
		this.discharging = discharging;
		this.charging = charging;
		this.critical = critical;
	}
	
	/**
	 * Bits 0–1 are presence, 2–3 discharging, 4–5 charging and 6–7 critical. Example: 0xB7 is 1011
	 * 0111, which gives present 3 (PRESENT), discharging 1 (NOT_SUPPORTED), charging 3 (CHARGING)
	 * and critical 2 (GOOD_LEVEL).
	 */
	public BTLEBatteryPowerState(byte code) {
		this.present = Present.fromCode((code >> 0) & 0x03);
		
		this.discharging = Discharging.fromCode((code >> 2) & 0x03);
		
		this.charging = Charging.fromCode((code >> 4) & 0x03);
		
		// The byte is sign-extended before the shift, so a negative byte leaves ones in the high
		// bits, and the 0x03 mask discards them. For example, (byte)0xC0 is -64, -64 >> 6 is -1,
		// and -1 & 3 is 3, which is CRITICALLY_LOW_LEVEL.
		this.critical = Critical.fromCode((code >> 6) & 0x03);
	}
	
	public BTLEBatteryPowerState() {
		this(Present.UNKNOWN, Discharging.UNKNOWN, Charging.UNKNOWN, Critical.UNKNOWN);
	}
	
	@Override
	public String toString() {
		return "BTLEBatteryPowerState [present=" + present + ", "
				+ "charging=" + charging + ", discharging=" + discharging + ", "
				+ "critical=" + critical + "]";
	}
}
