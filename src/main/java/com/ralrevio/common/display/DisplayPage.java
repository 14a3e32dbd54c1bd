/*
 * Builds a page of display elements from JSON and encodes it as a page header followed by each
 * element's own bytes. populateFromJson fills the page fields and parses each entry of "elements"
 * through DisplayElement.fromJson. binaryRepresentationForVersion writes the header and then the
 * flat list from getExpandedElements, passing its version on to every element. Version 3 and later
 * add the page's own source and duration to the header.
 */
package com.ralrevio.common.display;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger2;

public class DisplayPage extends DisplayObject {

	private static final Logger2 log = new Logger2("DisplayPage");

	private DisplayButtonConfig buttons = new DisplayButtonConfig();
	private Map<String, String> custom = new HashMap<String, String>();
	private List<DisplayElement> elements = new ArrayList<DisplayElement>();
	private int pageIndex = 0;
	private boolean hidden;
	private String comment;
	private String soundKey;
	private DisplayDataSource source = DisplayDataSource.WF_DISPLAY_DATA_SOURCE_DEFAULT;
	private int pageDuration;
	
	public static DisplayPage fromJson(JSONObject src) {
		DisplayPage page = new DisplayPage();
		page.populateFromJson(src);
		return page;
	}

	@Override
	public byte[] binaryRepresentationForVersion(int binaryFormatVersion) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		List<DisplayElement> expandedElements = getExpandedElements();
		out.write(DisplayElementType.WF_DISPLAY_ELEMENT_PAGE.getCode());
		out.write(getBinaryKey());
		out.write(hidden ? 1 : 0);
		// Counts the flattened list, not the elements field, and is written as one byte.
		out.write(expandedElements.size());
		if (binaryFormatVersion >= 3) {
			// source is the default data source until setSource is called.
			out.write(source.getCode());
			// Only the low byte is kept, so a duration of 300 becomes 44.
			out.write(pageDuration);
		}
		for (DisplayElement element : expandedElements) {
			out.write(element.binaryRepresentationForVersion(binaryFormatVersion));
		}
		return out.toByteArray();
	}

	@Override
	public void populateFromJson(JSONObject src) {
		super.populateFromJson(src);
		// Elements are appended, so a second call adds them again. A null element throws, and the
		// catch below keeps the elements parsed so far and skips the rest; a failure in an earlier
		// field skips all elements.
		try {
			buttons = JsonUtils.parseButtons(src);
			custom = JsonUtils.optStringMap(src, "custom");
			hidden = JsonUtils.optBoolean(src, "hidden", false);
			comment = JsonUtils.optString(src, "comment", "");
			pageIndex = JsonUtils.optInt(src, "pageIndex", 0);
			soundKey = JsonUtils.optString(src, "soundKey", "");
			if (src.has("elements")) {
				JSONArray jsonElements = src.getJSONArray("elements");
				for (int i = 0; i < jsonElements.length(); i++) {
					JSONObject jsonElement = jsonElements.getJSONObject(i);
					DisplayElement element = DisplayElement.fromJson(jsonElement);
					if (element == null) throw new JSONException("DisplayElement.fromJson FAILED");
					elements.add(element);
				}
			}
		} catch (JSONException ex) {
			log.d("populateFromJson " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Replaces each group with its members, one level deep, so a group inside a group stays a
	 * single entry. Example: [A, group(B, C), D] gives [A, B, C, D].
	 */
	public List<DisplayElement> getExpandedElements() {
		List<DisplayElement> result = new ArrayList<DisplayElement>();
		for (DisplayElement element : elements) {
			if (element instanceof DisplayElementGroup) {
				DisplayElementGroup group = (DisplayElementGroup)element;
				result.addAll(group.getElements());
			} else {
				result.add(element);
			}
		}
		return result;
	}

	DisplayPage setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
		return this;
	}

	public List<DisplayElement> getElements() {
		// Returns a new list, so callers cannot add to or remove from the page's elements.
		return new ArrayList<DisplayElement>(elements);
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public String getSoundKey() {
		return soundKey;
	}
	
	public boolean isHidden() {
		return hidden;
	}
	
	public DisplayPage setPageDuration(int duration) {
		this.pageDuration = duration;
		return this;
	}
	
	public DisplayPage setSource(DisplayDataSource source) {
		this.source = source;
		return this;
	}

	@Override
	public String toString() {
		return "DisplayPage"
				+ " [pageIndex=" + pageIndex
				+ "]";
	}

}
