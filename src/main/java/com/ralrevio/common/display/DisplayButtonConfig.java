/*
 * Reads from JSON the action string bound to each of six button positions and maps those actions
 * to one-byte hardware codes. fromJson accepts either an object keyed by button name or an array
 * of key/action pairs. getAction picks the field for a DisplayButtonPosition, and getHardwareCode
 * builds on it, so a button with no action, or with any action other than the two page-turn words,
 * encodes as 0.
 */
package com.ralrevio.common.display;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger2;

public class DisplayButtonConfig {
    
    private static final Logger2 logger = new Logger2("DisplayButtonCfg");
    
    private String buttonNorthEast;
    
    private String buttonNorthWest;
    
    private String buttonSouthEast;
    
    private String buttonSouthWest;
    
    private String buttonFront;
    
    private String buttonScreen;
    
    public DisplayButtonConfig() {
        
    }
    
    /**
     * An object gives each action under its key name; an array lists entries such as
     * {"key":"buttonFrontTouched","action":"x"}. Keys absent from the input leave their field
     * null. Any JSON error, including an array entry that is not an object, makes the whole call
     * return null.
     */
    public static DisplayButtonConfig fromJson(Object data) {
        try {
            DisplayButtonConfig buttonConfig = new DisplayButtonConfig();
            if (data instanceof JSONObject) {
                JSONObject json = (JSONObject)data;
                if (json.has("buttonNorthEastTouched")) buttonConfig.buttonNorthEast = json.getString("buttonNorthEastTouched");
                if (json.has("buttonNorthWestTouched")) buttonConfig.buttonNorthWest = json.getString("buttonNorthWestTouched");
                if (json.has("buttonSouthEastTouched")) buttonConfig.buttonSouthEast = json.getString("buttonSouthEastTouched");
                if (json.has("buttonSouthWestTouched")) buttonConfig.buttonSouthWest = json.getString("buttonSouthWestTouched");
                if (json.has("buttonFrontTouched")) buttonConfig.buttonFront = json.getString("buttonFrontTouched");
                if (json.has("buttonScreenTouched")) buttonConfig.buttonScreen = json.getString("buttonScreenTouched");
            } else if (data instanceof JSONArray) {
                JSONArray array = (JSONArray)data;
                for (int i = 0; i< array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    // Entries missing either key or action are skipped without a log, and a later
                    // entry for the same key overwrites an earlier one.
                    if (json.has("key") && json.has("action")) {
                        String key = json.getString("key");
                        String action = json.getString("action");
                        if (key.equals("buttonNorthEastTouched")) {
                            buttonConfig.buttonNorthEast = action;
                        } else if (key.equals("buttonNorthWestTouched")) {
                            buttonConfig.buttonNorthWest = action;
                        } else if (key.equals("buttonSouthEastTouched")) {
                            buttonConfig.buttonSouthEast = action;
                        } else if (key.equals("buttonSouthWestTouched")) {
                            buttonConfig.buttonSouthWest = action;
                        } else if (key.equals("buttonFrontTouched")) {
                            buttonConfig.buttonFront = action;
                        } else if (key.equals("buttonScreenTouched")) {
                            buttonConfig.buttonScreen = action;
                        } else {
                            // Unknown keys are logged and ignored, so the rest of the array is
                            // still read.
                            logger.error("fromJson unrecognized button key", key);
                        }
                    }
                    
                }
            } else {
                // Thrown into the catch below so that any other input type ends in the same null
                // result.
                throw new JSONException("Unexpected DisplayButtonCfg json data "+data.getClass().getSimpleName());
            }
            return buttonConfig;
        } catch (JSONException e) {
            logger.error("fromJson "+e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
    
    public String getAction(DisplayButtonPosition position) {
        switch (position) {
        case NORTH_EAST:
            return buttonNorthEast;
        case NORTH_WEST:
            return buttonNorthWest;
        case SOUTH_EAST:
            return buttonSouthEast;
        case SOUTH_WEST:
            return buttonSouthWest;
        case SCREEN:
            return buttonScreen;
        case FRONT:
            return buttonFront;        
        }
        // Reached only if the enum gains a constant that the switch above does not handle.
        throw new AssertionError("Unexpected enum constant " + position);
    }
    
    /**
     * Matching ignores case and surrounding spaces: " HardwarePageLeft " becomes
     * "hardwarepageleft" and yields 1, and "hardwarePageRight" yields 2.
     */
    public byte getHardwareCode(DisplayButtonPosition position) {
        String action = getAction(position);
        if (action != null) {
            action = action.toLowerCase(Locale.US).trim();
            if (action.equals("hardwarepageleft")) {
                return 0x1;
            }
            if (action.equals("hardwarepageright")) {
                return 0x2;
            }
        }
        // A null action or any other action, for example "nextPage", gives 0.
        return 0;
    }

}
