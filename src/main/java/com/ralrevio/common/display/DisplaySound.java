/*
 * Reads a global sound whose text value lists tones. Encoding parses that text into frequency and
 * millisecond pairs. Text with a comma goes through parseTones and other text through
 * parseTonesOld. Each frequency comes from a musical note name or a plain integer, and numbers
 * that cannot be read become 0.
 */
package com.ralrevio.common.display;

import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import codec.LengthCodec;
import logging.Logger2;

public class DisplaySound extends DisplayObject {

	private static final Logger2 log = new Logger2("DisplaySound");
	private String value;

	// tones

	private List<Pair<Integer, Integer>> parseTones() {
		// Text with no comma is taken as the older form of space-separated pieces.
		if (!value.contains(",")) {
			log.trace("tones need to use tonesOld");
			return parseTonesOld();
		}
		log.trace("tones using new method");
		List<Pair<Integer, Integer>> result = new ArrayList<Pair<Integer, Integer>>();
		// The regex "/s" matches a slash and an s, not whitespace, so "/s 50" becomes a 50 ms tone
		// at frequency 0. Each entry must split into exactly two tokens on single spaces, so "440
		// 100" with two spaces is dropped.
		String[] tones = value.replaceAll("/s", "0").trim().split(",");
		for (String tone : tones) {
			tone = tone.trim();
			String[] pair = tone.split(" ");
			if (pair.length == 2) {
				String freq = pair[0];
				int intFreq = (int) (MusicalNote.parse(freq).getFrequency());
				// A note frequency of 0 means the token is not a note name, so it is tried as an
				// integer and stays 0 if that fails.
				if (intFreq == 0) {
					// not a musical note
					intFreq = 0;
					try {
						intFreq = Integer.valueOf(freq);					
					} catch (Exception ex) {
						// not a number
					}
				}
				String msStr = pair[1];
				int intMs = 0;
				try {
					intMs = Integer.valueOf(msStr);
				} catch (Exception ex) {
					// not a number
				}
				result.add(new Pair<Integer, Integer>(intFreq, intMs));
			}
		}
		return result;
	}

	// constructors / extraction from JSON
	
	private void populate(JSONObject src) {
		super.populateFromJson(src);
		try {
			value = JsonUtils.optString(src, "value", "");
		} catch (JSONException ex) {
			log.d("populateWithJson " + ex.getMessage());
			ex.printStackTrace();
		}
	}
	
	private List<Pair<Integer, Integer>> parseTonesOld() {
		List<Pair<Integer, Integer>> result = new ArrayList<Pair<Integer, Integer>>();
		String[] pieces = value.replaceAll("/s", "0").split(" ");
		// Pieces alternate frequency and milliseconds, so "440 100 0 50" gives two tones. An odd
		// count is logged and gives an empty list; with no trim, a leading space adds an empty
		// piece.
		if (pieces.length % 2 == 0) {
			for (int i = 0; i < pieces.length; i+=2) {
				String freq = pieces[i];
				int intFreq = (int) (MusicalNote.parse(freq).getFrequency());
				if (intFreq == 0) {
					// not a musical note
					intFreq = 0;
					try {
						intFreq = Integer.valueOf(freq);					
					} catch (Exception ex) {
						// not a number
					}
				}
				String msStr = pieces[i+1];
				int intMs = 0;
				try {
					intMs = Integer.valueOf(msStr);
				} catch (Exception ex) {
					// not a number
				}
				result.add(new Pair<Integer, Integer>(intFreq, intMs));
			}
		} else {
			log.d("tonesOld error decoding tones");
		}
		return result;
	}
	
	
	public static DisplaySound fromJson(JSONObject src) {
		DisplaySound sound = new DisplaySound();
		sound.populate(src);
		return sound;
	}
	
	@Override
	public byte[] binaryRepresentationForVersion(int binaryFormatVersion) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream elementData = new ByteArrayOutputStream();
		List<Pair<Integer, Integer>> pairs = parseTones();
		int toneCount = pairs.size();
		elementData.write(getDataSource().getCode());
		elementData.write(getBinaryKey());
		// The count, each frequency and each duration are LengthCodec-encoded. The body's length
		// prefix is written only after the body is complete.
		elementData.write(LengthCodec.encode(toneCount));
		for (Pair<Integer, Integer> pair : pairs) {
			elementData.write(LengthCodec.encode(pair.first));
			elementData.write(LengthCodec.encode(pair.second));
		}
		out.write(DisplayElementType.WF_DISPLAY_ELEMENT_GLOBAL_SOUND.getCode());
		byte[] elementDataBytes = elementData.toByteArray();
		out.write(LengthCodec.encode(elementDataBytes.length));
		out.write(elementDataBytes);
		return out.toByteArray();
	}

	@Override
	public String toString() {
		return "DisplaySound"
				+ " [value=" + value
				+ ", getBinaryKey()=" + getBinaryKey()
				+ ", getKey()=" + getKey()
				+ "]";
	}

}
