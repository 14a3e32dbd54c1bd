/*
 * Turns JSON objects into display elements and writes them out as binary records. fromJson picks a
 * concrete subclass from the "type" field and calls populateFromJson, which fills the frame and
 * hidden flag after the superclass fields. attach later records the element's index, page and
 * group. The stored frame and hidden flag feed both the full record built by
 * binaryRepresentationForVersion and the smaller per-property records from buildUpdate, so both
 * need a frame to be set first.
 */
package com.ralrevio.common.display;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger2;

/**
 * DisplayElement manages an interface element on a specific page.
 *
 */
public abstract class DisplayElement extends DisplayObject {

	/**
	 * Byte codes match the page, rect, string and bitmap codes of DisplayElementType. fromString
	 * maps only "rect", "string" and "bitmap", ignoring case, and sends any other text or null to
	 * INVALID.
	 */
	public static enum Type {
		BITMAP      (6), 
		INVALID     (-1), 
		PAGE        (1), 
		RECT        (3), 
		STRING      (4), 
		TIMER       (5); 
		
		private final byte code;
		
		Type(int code) {
			this.code = (byte) code;
		}
		
		public byte getCode() {
			return code;
		}
		
		public static Type fromString(String string) {
			if (string != null) {
				if (string.equalsIgnoreCase("rect")) return RECT;
				if (string.equalsIgnoreCase("string")) return STRING;
				if (string.equalsIgnoreCase("bitmap")) return BITMAP;
				return Type.INVALID;
			} else {
				return Type.INVALID;
			}
		}
	};

	private static final Logger2 LOG = new Logger2("DisplayElement");

	/**
	 * Matches "type" exactly, so "Rect" is rejected. A missing "type", an unknown type or a frame
	 * error is logged and gives null rather than an exception.
	 */
	public static DisplayElement fromJson(JSONObject json) {
		try {
			String type = json.getString("type");
			DisplayElement element; 
			if (type.equals("bitmap")) {
				element = new DisplayElementBitmap();
			} else if (type.equals("group")) {
				element = new DisplayElementGroup();
			} else if (type.equals("rect")) {
				element = new DisplayElementRect();
			} else if (type.equals("string")) {
				element = new DisplayElementString();
			} else {
				throw new JSONException("fromJson unexpected class " + type);
			}
			element.populateFromJson(json);										
			// populateFromJson swallows its own JSON errors, so a "frame" key that still left
			// frame null is caught here instead.
			if (json.has("frame") && element.frame == null) {
				throw new JSONException("fromJson invalid frame");
			}
			return element;
		} catch (JSONException e) {
			LOG.d("fromJson " + e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * @return the type of dispay element.
	 */
	protected abstract DisplayElementType getElementType();

	/**
	 * @return the serialized element for the specific version.
	 * @throws IOException
	 */
	@Override
	public byte[] binaryRepresentationForVersion(int version) throws IOException {
		// Record layout is the element type code, the binary key, one hidden byte (1 or 0), then
		// one byte per frame value. write keeps only the low eight bits, so a frame value of 300
		// goes out as 44.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		out.write(getElementType().getCode());
		out.write(this.getBinaryKey());
		out.write(hidden ? 0x01 : 0x00);
		for (Integer v : frame.toList()) {
			out.write(v.byteValue());
		}
		
		return out.toByteArray();
	}

	/**
	 * Populate class from a json object
	 * 
	 * @param json
	 */
	@Override
	public void populateFromJson(JSONObject json) {
		// When "frame" is absent the existing frame is kept, and hidden falls back to false when
		// its key is missing.
		super.populateFromJson(json);

		try {
			if (json.has("frame")) {
				this.frame = DisplayFrame.fromJson(json.getJSONArray("frame"));
			}
			this.hidden = JsonUtils.optBoolean(json, "hidden", false);
		} catch (JSONException e) {
			LOG.d("populateFromJson " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * @return the qualified name which is group + "." + name if a part of a
	 *         group, otherwise the name.
	 */
	public String getQualifiedName() {
		// With group key "g" and element key "title" this yields "g.title"; with no group it is
		// just "title".
		return (group != null) ? (group.getKey() + "." + getKey()) : getKey();
	}

	protected void attach(int index, DisplayPage page, DisplayElementGroup group) {
		this.index = index;
		this.page  = page;
		this.group = group;
	}

	private DisplayElementGroup group = null;
	private DisplayPage         page  = null;

	public ByteArrayOutputStream buildUpdate(DisplayUpdateType propertyToUpdate) throws IOException {

		// Each record is the binary key, then the update type code, then the payload: frame bytes
		// for FRAME, or one 0/1 byte for HIDDEN. Any other update type gives null, which callers
		// must handle.
		switch (propertyToUpdate) {
		case FRAME: {
   	        LOG.f("updateDataForProperty", propertyToUpdate);
			ByteArrayOutputStream dataForProperty = new ByteArrayOutputStream();
			dataForProperty.write(this.getBinaryKey());
			dataForProperty.write(propertyToUpdate.getCode());
			for (Integer v : frame.toList()) {
				dataForProperty.write(v.byteValue()); 
			}
			return dataForProperty;
		} case HIDDEN: {
   	        LOG.f("updateDataForProperty", propertyToUpdate);
			ByteArrayOutputStream dataForProperty = new ByteArrayOutputStream();
			dataForProperty.write(this.getBinaryKey());
			dataForProperty.write(propertyToUpdate.getCode());
			dataForProperty.write((hidden ? 0x01 : 0x00));
			return dataForProperty;
		}
		default:
			return null;
		}
	}

	public int getIndex() {
		return index;
	}

	private int index;

	private DisplayFrame frame;

	/**
	 * @return the frame of the display element as a list of integers. This is
	 *         more convenient for display.
	 */
	public List<Integer> getFrameValues() {
		return frame.toList();
	}

	private boolean hidden;

	/**
	 * Get whether the display element is hidden
	 * 
	 */
	public boolean isHidden() {
		return hidden;
	}

	/**
	 * Get whether the display element is visible
	 * 
	 */
	public boolean isVisible() {
		return !hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public DisplayElement setVisible(boolean isVisible) {
		this.hidden = !isVisible;
		return this;
	}
}
