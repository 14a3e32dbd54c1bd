/*
 * Represents a rectangle element with an outline color and a fill color, each encoded as one
 * color-code byte after the common element bytes from the superclass.
 */
package com.ralrevio.common.display;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger2;

public class DisplayElementRect extends DisplayElement {
    
    private static final Logger2 logger = new Logger2("DisplayElementRect");

    private String color;

    private String fillColor;

    public DisplayElementRect() {
    }

    @Override
    protected DisplayElementType getElementType() {
        return DisplayElementType.WF_DISPLAY_ELEMENT_RECT;
    }

    /**
     * These fallbacks apply only while a field is null, as before populateFromJson runs; parsing
     * stores the empty-string default instead, which goes to DisplayColor.fromString as it is.
     */
    public String getColor() {
        if (color == null) {
            return "black";
        }
        return color;
    }

    public String getFillColor() {
        if (fillColor == null) {
            return "none";
        }
        return fillColor;
    }

    @Override
    public String toString() {
        return "DisplayElementRect [type=rect, key=" +getKey() + ", color=" + color + ", fillColor=" + fillColor + "]";
    }

    @Override
    public byte[] binaryRepresentationForVersion(int version) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        
        // The byte order is the common data, then the outline color, then the fill color.
        output.write(super.binaryRepresentationForVersion(version));
        
        output.write(DisplayColor.fromString(getColor()).getCode()); // byte
        output.write(DisplayColor.fromString(getFillColor()).getCode()); // byte
        
        return output.toByteArray();
    }
    
    @Override
    public void populateFromJson(JSONObject json) {
        super.populateFromJson(json);
        try {
            // A parse error here is logged and leaves both colors as they were, while the
            // superclass fields have already been set.
            color = JsonUtils.optString(json, "color", "");
            fillColor = JsonUtils.optString(json, "fillColor", "");
        } catch (JSONException e) {
            logger.error("populateFromJson " + e.getMessage());
            e.printStackTrace();
        }
    }
}
