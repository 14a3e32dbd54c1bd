/*
 * Holds a fixed rectangle of x, y, width and height, read from a four-number JSON array and
 * returned as a list in that same order.
 */
package com.ralrevio.common.display;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import logging.Logger2;

public class DisplayFrame {

	private static final Logger2 log = new Logger2("DisplayFrame");
	private final int x;
	private final int y;
	private final int w;
	private final int h;
	
	public DisplayFrame(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}
	
	/**
	 * Reads indexes 0 to 3. A short array or a non-numeric entry makes getInt throw, which is
	 * logged and returns null, so callers must check for null.
	 */
	public static DisplayFrame fromJson(JSONArray src) {
		try {
			int x = src.getInt(0);
			int y = src.getInt(1);
			int w = src.getInt(2);
			int h = src.getInt(3);
			return new DisplayFrame(x, y, w, h);
		} catch (JSONException ex) {
			log.d("fromJson " + ex.getMessage());
			ex.printStackTrace();
			return null;
		}
	}
	
	public List<Integer> toList() {
		List<Integer> list = new ArrayList<Integer>();
		list.add(x);
		list.add(y);
		list.add(w);
		list.add(h);
		return list;
	}
	
	@Override
	public String toString() {
		return "DisplayFrame"
				+ " [x=" + x
				+ ", y=" + y
				+ ", w=" + w
				+ ", h=" + h
				+ "]";
	}
		
}
