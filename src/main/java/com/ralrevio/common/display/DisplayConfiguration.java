/*
 * Holds a display layout parsed from JSON, made of pages of elements, global string and sound
 * tables and button bindings, and serializes it into a byte format for versions 1 to 3. Parsing
 * runs through populateFromJson, which fills the lists and then calls hydrate to move hidden pages
 * last and number every page and element. toBinary then changes those same objects, assigning
 * binary keys and data sources, before the encoders write them, so key assignment must come before
 * encoding and is repeated on each call. The encoders use ByteArrayOutputStream.write(int), so the
 * id length, button count and page count each take one byte.
 */
package com.ralrevio.common.display;

import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import codec.LengthCodec;

import logging.Logger2;

public class DisplayConfiguration {
    
    private static final Logger2 logger = new Logger2("DisplayConfiguration");

    /**
     * Starts empty, so getHardwareCode returns 0 for every button when nothing is parsed;
     * populateFromJson replaces it with whatever JsonUtils.parseButtons returns.
     */
    private DisplayButtonConfig buttonConfig = new DisplayButtonConfig();

    private String id;

    private String name;

    /**
     * Read from the "custom" object during parsing; nothing in this class serializes it.
     */
    private Map<String, String> customValues = new HashMap<String, String>();

    private List<DisplayPage> pages = new ArrayList<DisplayPage>();
    
    private List<DisplayObject> sounds = new ArrayList<DisplayObject>();
    
    /**
     * Global tables; their order decides the global keys handed out by indexSections.
     */
    private List<DisplayObject> strings = new ArrayList<DisplayObject>();

    /**
     * After hydrate, holds every page that is not hidden, in their original order; these are the
     * same pages that head the pages list.
     */
    private List<DisplayPage> inactivePages = new ArrayList<DisplayPage>();

    public DisplayConfiguration() {
    }

    /**
     * Gives each sound or string object a data source and binary key, and returns the map from
     * non-system names to their global keys. An object whose name resolves to a positive system
     * code uses that code. The rest are numbered from 1 in first-seen order, and repeated names
     * share a number: strings "title", "title", "footer" with no system match get 1, 1, 2.
     */
    private Map<String, Integer> indexSections(DisplaySection section) {
        
        List<DisplayObject> objects =null;
        
        switch(section) {
        case WF_DISPLAY_SECTION_SOUNDS:
            objects = sounds;
            break;
        case WF_DISPLAY_SECTION_STRINGS:
            objects = strings;
            break;
        }
        
        Map<String, Integer> systemMap = new HashMap<String, Integer>();
        
        // One counter serves both sections despite its name; it starts at 1 and rises only when a
        // new global name appears.
        int soundKey = 1;
        for (DisplayObject object : objects) {
            Integer systemKey = null;
            switch (section) {
            case WF_DISPLAY_SECTION_SOUNDS:
                systemKey = (int) SystemSound.fromString(object.getKey()).getCode();
                break;
            case WF_DISPLAY_SECTION_STRINGS:
                systemKey = (int) SystemString.fromString(object.getKey()).getCode();
                break;
            case WF_DISPLAY_SECTION_BITMAPS:
               break;
            }
            
            if (systemKey > 0) {
                object.setDataSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_SYSTEM);
                object.setBinaryKey(systemKey);
            } else {
                Integer metaKey = systemMap.get(object.getKey());
                // A duplicate name reuses the number from its first occurrence instead of taking a
                // new one.
                if (metaKey != null) {
                    object.setDataSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_GLOBAL);
                    object.setBinaryKey(metaKey);
                } else {
                    object.setDataSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_GLOBAL);
                    object.setBinaryKey(soundKey);
                    systemMap.put(object.getKey(), object.getBinaryKey());
                    soundKey++;
                }
            }
        }
        
        return systemMap;
    }
    
    /**
     * Used only for versions 1 and 2. A page's key is its position in pages, and each element's
     * key is its position within that page's expanded elements, restarting at 0 for each page;
     * both are cast to byte.
     */
    private void assignPageIndices() {
        int index = 0;
        for (DisplayPage page : pages) {
            page.setBinaryKey((byte) index++);
            int elementIndex = 0;
            List<DisplayElement> elements = page.getExpandedElements();
            for (DisplayElement element : elements) {
                element.setBinaryKey((byte) elementIndex++);
            }
        }
    }
    
    /**
     * Used for version 3 and any unrecognized version. The string and sound maps are built first
     * because page sounds and string elements are resolved against them. Building them also stamps
     * keys onto the global objects that encodeSection later writes.
     */
    private void assignElementSources() {
        
        Map<String, Integer> stringMap = indexSections(DisplaySection.WF_DISPLAY_SECTION_STRINGS);
        Map<String, Integer> soundMap = indexSections(DisplaySection.WF_DISPLAY_SECTION_SOUNDS);
        
        int index = 0;
        for (DisplayPage page : pages) {
            page.setBinaryKey(index++);
            // The page's sound reference is stored through setPageDuration: a system sound's code,
            // else its global key, else 0xFF with an invalid source. For example, the second
            // distinct non-system sound name gives a global source and the value 2.
            SystemSound systemSound = SystemSound.fromString(page.getSoundKey());
            if (systemSound != SystemSound.UNKNOWN) {
                Integer systemKey = (int) systemSound.getCode();
                page.setSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_SYSTEM);
                page.setPageDuration(systemKey);
            } else {
                Integer globalKey = soundMap.get(page.getSoundKey());
                if (globalKey != null) {
                    page.setSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_GLOBAL);
                    page.setPageDuration(globalKey);
                } else {
                    page.setSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_INVALID);
                    page.setPageDuration(0xFF);
                }
            }
            
            int elementIndex = 0;
            List<DisplayElement> elements = page.getExpandedElements();
            for (DisplayElement element : elements) {
                // Elements resolve like sounds, but only DisplayElementString instances are looked
                // up in the global string table.
                SystemString systemString = SystemString.fromString(element.getKey());
                if (systemString != SystemString.UNKNOWN) {
                    Integer systemKey = (int) systemString.getCode();
                    element.setDataSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_SYSTEM);
                    element.setBinaryKey(systemKey);
                } else {
                    Integer globalKey = null;
                    if (element instanceof DisplayElementString) {
                        globalKey = stringMap.get(element.getKey());
                    }
                    if (globalKey != null) {
                        element.setDataSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_GLOBAL);
                        element.setBinaryKey(globalKey);
                    } else {
                        // Anything unresolved gets a local key for this page, and the counter
                        // advances only for these: a page whose elements are system, default,
                        // default gets local keys 0 and 1.
                        element.setDataSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_DEFAULT);
                        element.setBinaryKey(elementIndex++);
                    }
                    
                }
            }
        }
    }
    
    /**
     * Layout: the byte 1 for either legacy version, the id length, the id bytes in the platform
     * default charset, the button count 4, then the codes for north-east, north-west, south-east
     * and south-west, the page count, and finally each page's own encoding. No string or sound
     * sections are written.
     */
    private byte[] encodeLegacy(int version) throws IOException {
        byte id[] = this.id.getBytes();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        
        output.write(1);
        output.write(id.length);
        output.write(id);
        output.write(4);
        output.write(buttonConfig.getHardwareCode(DisplayButtonPosition.NORTH_EAST));
        output.write(buttonConfig.getHardwareCode(DisplayButtonPosition.NORTH_WEST));
        output.write(buttonConfig.getHardwareCode(DisplayButtonPosition.SOUTH_EAST));
        output.write(buttonConfig.getHardwareCode(DisplayButtonPosition.SOUTH_WEST));
        output.write(pages.size());
        
        for (DisplayPage page : pages) {
            byte[] data = page.binaryRepresentationForVersion(version);
            output.write(data);
        }
        
        return output.toByteArray();
    }
    
    /**
     * Writes the section code, the LengthCodec-encoded byte length of the data, the
     * LengthCodec-encoded object count, then the data. Objects that encode to null are skipped and
     * not counted. An empty or unknown list writes nothing at all, so the bitmaps section, which
     * has no list here, is always left out.
     */
    private byte[] encodeSection(DisplaySection section, int version) throws IOException {
        
        List<DisplayObject> objects = null;
        switch (section) {
        case WF_DISPLAY_SECTION_SOUNDS:
            objects = sounds;
            break;
        case WF_DISPLAY_SECTION_STRINGS:
            objects = strings;
            break;
        default:
            break;
        }
        
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        
        if (objects != null && !objects.isEmpty()) {
            int count = 0;
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (DisplayObject object : objects) {
                byte[] bytes = object.binaryRepresentationForVersion(version);
                if (bytes != null) {
                    count++;
                    data.write(bytes);
                }
            }
            
            output.write(section.getCode());
            output.write(LengthCodec.encode(data.size()));
            output.write(LengthCodec.encode(count));
            output.write(data.toByteArray());
        }
        
        return output.toByteArray();
    }
    
    
    /**
     * Layout: the version byte, the id length and bytes, the button count 5 followed by the
     * north-east, north-west, south-east, south-west and screen codes, the page count, each page,
     * then the strings, sounds and bitmaps sections in that order. The front button is not
     * written.
     */
    private byte[] encodeVersion3(int version) throws IOException {
        logger.trace("binaryRepresentationForVersion3");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        
        output.write(version);
        byte id[] = this.id.getBytes();
        output.write(id.length);
        output.write(id);
        
        output.write(new byte[] {5, 
                buttonConfig.getHardwareCode(DisplayButtonPosition.NORTH_EAST),
                buttonConfig.getHardwareCode(DisplayButtonPosition.NORTH_WEST),
                buttonConfig.getHardwareCode(DisplayButtonPosition.SOUTH_EAST),
                buttonConfig.getHardwareCode(DisplayButtonPosition.SOUTH_WEST),
                buttonConfig.getHardwareCode(DisplayButtonPosition.SCREEN)});
        
        output.write(pages.size());
        logger.debug("binaryRepresentationForVersion3 PAGE#", toHex((byte)pages.size()));
        for (DisplayPage page : pages) {
            byte[] data = page.binaryRepresentationForVersion(version);
            output.write(data);
        }
        
        output.write(encodeSection(DisplaySection.WF_DISPLAY_SECTION_STRINGS, version));
        output.write(encodeSection(DisplaySection.WF_DISPLAY_SECTION_SOUNDS, version));
        output.write(encodeSection(DisplaySection.WF_DISPLAY_SECTION_BITMAPS, version));
        
        return output.toByteArray();
    }
    
    /**
     * Moves hidden pages to the bottom of the list of pages.
     * Sets the pageIndex for each page.
     * Sets the indices of elements in all the pages.
     * Sets the index of all phantom elements (sub-elements of groups).
     */
    private void hydrate() {
        // Pages keep their relative order within the visible group and within the hidden group.
        logger.info("hydrate");

        if (pages == null) {
            return;
        }

        // Cleared first so that a second call does not leave duplicates in inactivePages.
        inactivePages.clear();

        List<DisplayPage> hiddenPages = new ArrayList<DisplayPage>();

        for (DisplayPage page : pages) {
            if (page.isHidden()) {
                hiddenPages.add(page);
            } else {
                inactivePages.add(page);
            }
        }

        // pages is rebuilt in place, so anyone holding the list from getPages sees the new order.
        pages.clear();
        pages.addAll(inactivePages);
        pages.addAll(hiddenPages);

        // Element indices run across all pages rather than restarting for each page, and each
        // group's children take the indices right after the group. Example: page 0 holds A and a
        // group G with two children, and page 1 holds B; then A=0, G=1, the children get 2 and 3,
        // and B=4.
        int elementIndex = 0;
        for (int pageIndex = 0; pageIndex < pages.size(); pageIndex++) {
            DisplayPage page = pages.get(pageIndex);
            page.setPageIndex(pageIndex);
            for (DisplayElement element : page.getElements()) {
                int phantomIndex = elementIndex + 1;
                element.attach(elementIndex++, page, null);
                if (element instanceof DisplayElementGroup) {
                    DisplayElementGroup group = (DisplayElementGroup)element;
                    for (DisplayElement phantom : group.getElements()) {
                        phantom.attach(phantomIndex++, page, group);
                    }
                }
                // Moves past the element and any children; for an element that is not a group this
                // is just the next index.
                elementIndex = phantomIndex;
            }
        }
    }

    /**
     * Returns null only when the text is not valid JSON; later failures are handled inside
     * populateFromJson.
     */
    public static DisplayConfiguration fromJsonString(String input) {
        logger.trace("fromJsonString");
        try {
            JSONObject obj = new JSONObject(input);
            return fromJson(obj);
        }  catch (JSONException e) {
            logger.error("fromJsonString "+e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Always returns a configuration; a JSON error during population is logged and leaves it
     * partly filled.
     */
    public static DisplayConfiguration fromJson(JSONObject json) {
        DisplayConfiguration config = new DisplayConfiguration();
        config.populateFromJson(json);
        return config;
    }

    /**
     * The stream is closed after reading, and a failure to close is ignored because parsing has
     * already finished.
     */
    public static DisplayConfiguration fromResource(Resources r, int resourceId) {
        DisplayConfiguration result = null;
        InputStream stream = r.openRawResource(resourceId);
        result = fromStream(stream);
        try {
            stream.close();
        } catch (IOException ok) {
        }
        return result;
    }

    /**
     * Lines are joined without line breaks and decoded with the platform default charset, and the
     * stream is not closed here. Returns null on a read error or on invalid JSON.
     */
    public static DisplayConfiguration fromStream(InputStream resource) {
        logger.trace("fromSteam");
        String data= "";
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(resource);

            StringBuilder stringBuilder = new StringBuilder();
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString = "";
            while ( (receiveString = bufferedReader.readLine()) != null ) {
                stringBuilder.append(receiveString);
            }
            data = stringBuilder.toString();
            return fromJsonString(data);
        }  catch (IOException e) {
            logger.error("fromStream "+e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

   

    /**
     * Each call reassigns keys and data sources on the pages, elements and global objects before
     * encoding. Versions 1 and 2 use the legacy layout. Version 3 and any other number use the
     * version 3 layout, but the first byte written is still the requested number, for example 7
     * for version 7.
     */
    public byte[] toBinary(int version) throws IOException {
        logger.debug("binaryRepresentationForVersion", version);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        
        switch (version) {
        case 1:
        case 2:
            assignPageIndices();
            byte[] data = encodeLegacy(version);
            output.write(data);
            break;
        case 3:
            assignElementSources();
            data = encodeVersion3(version);
            output.write(data);
            break;
        default:
            logger.error("binaryRepresentationForVersion unrecognized version", version, "Using version3");
            assignElementSources();
            data = encodeVersion3(version);
            output.write(data);
            break;
        }
        
        return output.toByteArray();
    }

    /**
     * Out-of-range indices, negative ones included, are logged and give null instead of throwing.
     */
    public DisplayPage getPage(int atIndex) {
        try {
            return pages.get(atIndex);
        } catch (IndexOutOfBoundsException e) {
            logger.error("getPage", e.getMessage());
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Pages are appended to the existing list. A page that fails to parse throws, which skips the
     * remaining pages, both global tables and hydrate, so page and element indices are then never
     * assigned.
     */
    public void populateFromJson(JSONObject data) {
        try {
             buttonConfig = JsonUtils.parseButtons(data);
             id = JsonUtils.optString(data, "id", "");
             name = JsonUtils.optString(data, "name", "");
             customValues = JsonUtils.optStringMap(data, "custom");
             
             if (data.has("pages")) {
                  JSONArray elements = data.getJSONArray("pages");
                 for (int i = 0; i < elements.length(); i++) {
                     JSONObject page = elements.getJSONObject(i);
                     DisplayPage display = DisplayPage.fromJson(page);
                     if (display != null) {
                          pages.add(display);
                     } else {
                          throw new JSONException("fromJson DisplayPage.fromJson FAILED");
                     }
                 }
             }
             if (data.has("strings")) {
                 JSONArray elements = data.getJSONArray("strings");
                 for (int i = 0; i < elements.length(); i++) {
                     JSONObject string = elements.getJSONObject(i);
                     DisplayGlobalString gobject = DisplayGlobalString.fromJson(string);
                     strings.add(gobject);
                 }
             }
             if (data.has("sounds")) {
                 JSONArray elements = data.getJSONArray("sounds");
                 for (int i = 0; i < elements.length(); i++) {
                     JSONObject sound = elements.getJSONObject(i);
                     DisplaySound gobject = DisplaySound.fromJson(sound);
                     sounds.add(gobject);
                 }
             }
             
             hydrate();
        } catch (JSONException e) {
            logger.error("populateFromJson " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Two uppercase hex digits; for example, 12 pages are logged as "0C".
     */
    private static String toHex(byte code) {
        return String.format("%02X", code);
    }

    /**
     * Returns the live list, not a copy, with hidden pages at its end after hydrate.
     */
    public List<DisplayPage> getPages() {
        return pages;
    }

    public List<DisplayPage> getInactivePages() {
        return inactivePages;
    }

    @Override
    public String toString() {
        return "DisplayConfiguration [id=" + id + ", pages=" + pages.size() + "]";
    }
}
