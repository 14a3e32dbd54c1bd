/*
 * Turns one text element of the display into bytes, either as a full element description or as a
 * short value update. Settings come from populateFromJson. binaryRepresentationForVersion then
 * picks the legacy or version 3 layout, and buildUpdate sends only the key and the value. Encoding
 * can change state, because the version 3 path marks unkeyed elements as constant.
 */
package com.ralrevio.common.display;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger2;

public class DisplayElementString extends DisplayElement {

	private static final Logger2 log = new Logger2("DisplayElementString");

	/**
	 * First rewrites v from its parsed number, so "007" becomes "7" and "3.50" becomes "3.5", and
	 * the string fallback sends this new text. Example: "12.5" is not an int, and decimalParts
	 * gives [12, 5], so the output is the VALUE_DECIMAL8 code, 12, 5.
	 */
	public static byte[] encodeString(String v, byte maxLength) throws IOException {
		Integer wholeValue = null;
		Float fraction = null;
		try {
			wholeValue = Integer.parseInt(v);
			v = wholeValue + "";
		} catch (NumberFormatException ex) {
			try {
				fraction = Float.parseFloat(v);
				v = fraction + "";
			} catch (NumberFormatException ex2) {
				// not a number
			}
		}
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (wholeValue != null && wholeValue >= 0 && wholeValue <= 255) {
			out.write(DisplayUpdateType.VALUE_UINT8.getCode());
			out.write(wholeValue);
			log.i("updateDataForString WHOLE", v, wholeValue);
		} else if (fraction != null) {
			int[] decimals = decimalParts(fraction);
			if (decimals != null) {
				out.write(DisplayUpdateType.VALUE_DECIMAL8.getCode());
				out.write((byte) decimals[0]);
				out.write((byte) decimals[1]);
				log.i("updateDataForString FRACTIONAL", v, Arrays.toString(decimals));
			}
		}
		// Nothing was written when no numeric form fit, as for "300", "-1", "55.04" or plain text;
		// the length is written as one byte and counts the bytes of the platform default charset.
		if (out.size() == 0) {
			out.write(DisplayUpdateType.VALUE.getCode());
			byte[] chars = v.getBytes();
			out.write(chars.length);
			out.write(chars);
			log.i("updateDataForString STRING", v, Arrays.toString(chars));	
		}
		return out.toByteArray();
	}

	private DisplayAlignment alignment;
	private boolean bold;
	private DisplayColor color;
	private boolean constant;
	private DisplayFont font;
	private byte maxLength = 18;
	private String value;

	/**
	 * After the superclass bytes come alignment, font with bit 0x80 set for bold, color, the
	 * letter 'i', a zero, the length and the text; unkeyed or constant elements get key -1 first.
	 */
	private byte[] binaryRepresentationLegacy(int binaryFormatVersion) throws IOException {
		String key = getKey();
		if (key == null || key.isEmpty() || isConstantOrUnkeyed()) {
			setBinaryKey(-1);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(super.binaryRepresentationForVersion(binaryFormatVersion));
		byte[] chars = value.getBytes();
		out.write(getAlignment().getCode());
		out.write(getFont().getCode() | (isBold() ? 0x80 : 0x00));
		out.write(getColor().getCode());
		out.write('i');
		out.write(0);
		out.write(chars.length);
		out.write(chars);
		return out.toByteArray();
	}

	/**
	 * Both the whole part and the digits after the dot must be within 0 to 255. A leading zero is
	 * refused because "04" parses to 4, which would match 55.4; "5.0" still gives [5, 0], and
	 * negatives give null.
	 */
	private static int[] decimalParts(float fraction) {
		String s = fraction + "";
		String[] parts = s.split("\\.");
		if (parts.length == 2) {
			if (parts[1].length() > 1 && parts[1].startsWith("0")) {
				return null; // leading zero, e.g. 55.04
			} 
			try {
				int[] decimals = new int[2];
				decimals[0] = Integer.parseInt(parts[0]);
				if (decimals[0] >= 0 && decimals[0] <= 255) {
					decimals[1] = Integer.parseInt(parts[1]);
					if (decimals[1] >= 0 && decimals[1] <= 255) {
						return decimals;
					}
				}
			} catch (NumberFormatException ex) {
				// will fall through to return null
			}
		}
		return null;
	}

	/**
	 * An unkeyed element is marked constant and given key 255 here, and this stays on the object,
	 * so its max-length byte below becomes 0.
	 */
	private byte[] binaryRepresentationV3(int binaryFormatVersion) throws IOException {
		String key = getKey();
		if (key == null || key.isEmpty() || isConstantOrUnkeyed()) {
			this.setConstant(true);
			setBinaryKey(255);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(super.binaryRepresentationForVersion(binaryFormatVersion));
		byte[] chars = value.getBytes();
		out.write(getAlignment().getCode());
		out.write(getFont().getCode() | (isBold() ? 0x80 : 0x00));
		out.write(getColor().getCode());
		out.write(isConstantOrUnkeyed() ? 0 : maxLength);
		out.write(getDataSource().getCode());
		out.write(chars.length);
		out.write(chars);
		return out.toByteArray();
	}

	public boolean isConstantOrUnkeyed() {
		String key = getKey();
		return key == null || key.isEmpty() || constant;
	}

	@Override
	public byte[] binaryRepresentationForVersion(int binaryFormatVersion) throws IOException {
		// Versions 1 and 2 share the legacy layout; 3 and any other number use version 3.
		switch(binaryFormatVersion) {
			case 1: 
			case 2: return binaryRepresentationLegacy(binaryFormatVersion);
			case 3: return binaryRepresentationV3(binaryFormatVersion);
			default: {
				log.d("binaryRepresentationForVersion unexpected version", binaryFormatVersion, "using v3");
				return binaryRepresentationV3(binaryFormatVersion);
			}
		}
	}

	@Override
	public void populateFromJson(JSONObject src) {
		super.populateFromJson(src);
		// A JSONException stops at the failing field, so later fields keep their old values;
		// maxLength is cut to a byte, so 300 becomes 44.
		try {
			alignment = DisplayAlignment.fromString(JsonUtils.optString(src, "align", ""));
			bold = JsonUtils.optBoolean(src, "bold", false);
			color = DisplayColor.fromString(JsonUtils.optString(src, "color", ""));
			constant = JsonUtils.optBoolean(src, "constant", false);
			font = DisplayFont.fromString(JsonUtils.optString(src, "font", ""));
			value = JsonUtils.optString(src, "value", "");
			maxLength = (byte) JsonUtils.optInt(src, "maxLength", 18);
		} catch (JSONException ex) {
			log.d("populateFromJson " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	@Override
	public ByteArrayOutputStream buildUpdate(DisplayUpdateType type) throws IOException {
		switch (type) {
		// The int key keeps only its low byte, so legacy key -1 goes out as 0xFF, the same as key
		// 255.
		case VALUE:
			ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
			dataStream.write(getBinaryKey());
			dataStream.write(encodeString(value, maxLength));
			log.i("updateDataForProperty data=", Arrays.toString(dataStream.toByteArray()));
			return dataStream;
		default:
			return super.buildUpdate(type);
		}
	}

	public DisplayElementString setConstant(boolean constant) {
		this.constant = constant;
		return this;
	}

	public DisplayElementString setValue(String value) {
		this.value = value;
		return this;
	}

	@Override
	protected DisplayElementType getElementType() {
		return DisplayElementType.WF_DISPLAY_ELEMENT_STRING;
	}

	@Override
	public String toString() {
		return "DisplayElementString"
				+ " [type=string"
				+ ", key=" + getKey()
				+ ", bold=" + bold
				+ ", constant=" + constant
				+ ", align=" + alignment
				+ ", font=" + font
				+ ", color=" + color
				+ ", value=" + value
				+ "]";
	}

	public DisplayAlignment getAlignment() {
		return alignment;
	}

	public DisplayColor getColor() {
		return color;
	}

	public DisplayFont getFont() {
		return font;
	}

	public String getValue() {
		return value;
	}

	public boolean isBold() {
		return bold;
	}

}
