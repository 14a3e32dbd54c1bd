/*
 * Represents a bitmap element that carries its image as Base64 text plus a transparent color, and
 * encodes them after the common element bytes written by the superclass. An element with no image
 * is flagged hidden only while it is being encoded, and the flag is then put back.
 */
package com.ralrevio.common.display;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import codec.LengthCodec;

import logging.Logger2;

public class DisplayElementBitmap extends DisplayElement {
    
    private static final Logger2 logger = new Logger2("DisplayElementBitmap");

    /**
     * Base64 text of the image; parsing stores the empty-string default when no value is given.
     */
    private String value;

    private String transparentColor;

    public DisplayElementBitmap() {
    }

    @Override
    protected DisplayElementType getElementType() {
        return DisplayElementType.WF_DISPLAY_ELEMENT_BITMAP;
    }

    // Common element data, then the transparent color code and the length-prefixed bitmap bytes.
    // An element without a value is written as hidden.
    @Override
    public byte[] binaryRepresentationForVersion(int version) throws IOException {

        // The original flag is saved so the object is left as it was once encoding ends.
        boolean wasHidden = isHidden();
        if (value == null || value.isEmpty()) {
            setHidden(true);
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        
        output.write(super.binaryRepresentationForVersion(version));
        byte[] data = new byte[0];
        if (isEncoded()) {
            // A value whose length cannot be decoded gives null, which is written as a zero-length
            // image rather than failing.
            data = getValueBytes();
            if (data == null) {
                data = new byte[0];
            }
        }
        
        // A null transparentColor falls back to "none"; after parsing it holds the empty-string
        // default instead.
        output.write(DisplayColor.fromString(getTransparentColor()).getCode());
        output.write(LengthCodec.encode(data.length));
        output.write(data);
        setHidden(wasHidden);
        
        return output.toByteArray();
    }


    @Override
    public void populateFromJson(JSONObject data) {
        super.populateFromJson(data);
        try {
            transparentColor = JsonUtils.optString(data, "transparentColor", "");
            value = JsonUtils.optString(data, "value", "");
        } catch (JSONException e) {
            logger.error("populateFromJson " + e.getMessage());
            e.printStackTrace();
        }
    }

    // Decodes the Base64 value, padded or not; null when its length leaves a single character over.
    public byte[] getValueBytes() {
        // Base64 turns each four characters into three bytes, and a lone trailing character holds
        // only six bits, less than one byte; so a 5-character value returns null.
        if (value.length() % 4 == 1) {
            return null;
        }
        return Base64.decode(value, Base64.DEFAULT);
    }
    
    /**
     * Always true, so the image bytes are always included.
     */
    private boolean isEncoded() {
        return true;
    }

    public String getTransparentColor() {
        if (transparentColor == null) {
            return "none";
        }
        return transparentColor;
    }

    @Override
    public String toString() {
        return "DisplayElementBitmap [type=bitmap, key=" + getKey() +", value=" + value + ", transparentColor=" + transparentColor + "]";
    }
}
