/*
 * Holds the state that the subclasses here share: the text key from JSON, a numeric binary key set
 * through setBinaryKey, and a data source that starts as the default. Subclasses call
 * populateFromJson first, then read their own fields and supply their own encoding.
 */
package com.ralrevio.common.display;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger2;

public abstract class DisplayObject {

	private static final Logger2 log = new Logger2("DisplayObject");

	private DisplayDataSource dataSource = DisplayDataSource.WF_DISPLAY_DATA_SOURCE_DEFAULT;
	/**
	 * Stays 0 until setBinaryKey is called.
	 */
	private int binaryKey;
	private String key;

	public void populateFromJson(JSONObject src) {
		try {
			key = JsonUtils.optString(src, "key", "");
		} catch (JSONException ex) {
			log.d("populateFromJson " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	public abstract byte[] binaryRepresentationForVersion(int binaryFormatVersion) throws IOException;

	public final int getBinaryKey() {
		return binaryKey;
	}
	
	public String getKey() {
		return key;
	}

	public final DisplayDataSource getDataSource() {
		return dataSource;
	}

	public final void setBinaryKey(int binaryKey) {
		this.binaryKey = binaryKey;
	}
	
	public final void setDataSource(DisplayDataSource dataSource) {
		this.dataSource = dataSource;
	}

}
