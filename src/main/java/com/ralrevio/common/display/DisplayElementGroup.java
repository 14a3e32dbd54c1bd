/*
 * Groups child elements parsed from a nested "elements" array. The group itself encodes to null
 * and reports an invalid element type. Its children are reached through getElements, which
 * DisplayConfiguration.hydrate uses to attach each child to the group and number it right after
 * the group.
 */
package com.ralrevio.common.display;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger2;

public class DisplayElementGroup extends DisplayElement {
    
    private static final Logger2 logger = new Logger2("DisplayElementGroup");

    /**
     * The live list is returned by getElements, so callers share it with the group.
     */
    private List<DisplayElement> elements = new ArrayList<DisplayElement>();

    public DisplayElementGroup() {
    }

    @Override
    public void populateFromJson(JSONObject json) {
        super.populateFromJson(json);
        try {
            if (json.has("elements")) {
                JSONArray array = json.getJSONArray("elements");
    
                for (int i = 0; i < array.length(); i++) {
                    JSONObject child = array.getJSONObject(i);
                    DisplayElement element = DisplayElement.fromJson(child);
                    // A child that fails to parse ends the loop, and the children read before it
                    // stay in the list.
                    if (element == null) throw new JSONException("DisplayElement.fromJson FAILED");
                    elements.add(element);
                }
            }
        } catch (JSONException e) {
            logger.error("populateFromJson " + e.getMessage());
            e.printStackTrace();
        }
    }


    @Override
    public byte[] binaryRepresentationForVersion(int version) {
        // Returns null rather than bytes; the children are attached and indexed separately by the
        // configuration.
        return null;
    }

    @Override
    protected DisplayElementType getElementType() {
        return DisplayElementType.WF_DISPLAY_ELEMENT_INVALID;
    }

    public List<DisplayElement> getElements() {
        return elements;
    }

    @Override
    public String toString() {
        return "DisplayElementGroup [type=group, elements=" + elements +", key=" + getKey() + ", frame=" + getFrameValues()+ "]";
    }
}
