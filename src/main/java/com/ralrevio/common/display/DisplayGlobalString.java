/*
 * Reads a keyed global string from JSON and encodes it as a type code, a LengthCodec size, and a
 * body of data source, binary key, maximum length and text.
 */
package com.ralrevio.common.display;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import codec.LengthCodec;
import logging.Logger2;

public class DisplayGlobalString extends DisplayObject {

	private static final Logger2 log = new Logger2("DisplayGlobalString");

	private boolean constant;
	private byte maxLength = 18;
	private String value;

	/**
	 * The key is read by the superclass first; maxLength is not read from JSON, so it stays 18.
	 */
	private void populate(JSONObject src) {
		super.populateFromJson(src);
		try {
			constant = JsonUtils.optBoolean(src, "constant", false);
			value = JsonUtils.optString(src, "value", "");
		} catch (JSONException ex) {
			log.d("populateWithJson " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	public static DisplayGlobalString fromJson(JSONObject src) {
		DisplayGlobalString element = new DisplayGlobalString();
		element.populate(src);
		return element;
	}

	@Override
	public byte[] binaryRepresentationForVersion(int binaryFormatVersion) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream elementData = new ByteArrayOutputStream();
		elementData.write(getDataSource().getCode());
		elementData.write(getBinaryKey());
		// Constant strings send 0 instead of the limit. write keeps only the low eight bits of the
		// key and of the text length.
		elementData.write(constant ? 0 : maxLength);
		byte[] chars = value.getBytes();
		elementData.write(chars.length);
		elementData.write(chars);
		out.write(DisplayElementType.WF_DISPLAY_ELEMENT_GLOBAL_STRING.getCode());
		out.write(LengthCodec.encode(elementData.size()));
		out.write(elementData.toByteArray());
		return out.toByteArray();
	}


}
