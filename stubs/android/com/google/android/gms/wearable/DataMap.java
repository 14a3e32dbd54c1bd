// Stand-in for the Wear OS data layer (play-services-wearable): its host, the Play services app, is
// not here and no watch is connected. Data items are kept on this phone, as the data layer does
// before a watch syncs; no node is reachable, so messages fail.
package com.google.android.gms.wearable;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataMap {
    /** The item's values by key; an asset a watch synced is kept as its bytes, as the data layer keeps its blob. */
    final Map<String, Object> values;

    public DataMap() { values = new LinkedHashMap<>(); }

    DataMap(DataMap other) { values = new LinkedHashMap<>(other.values); }

    public void putBoolean(String key, boolean value) { values.put(key, value); }

    public void putInt(String key, int value) { values.put(key, value); }

    public void putDouble(String key, double value) { values.put(key, value); }

    public void putString(String key, String value) { values.put(key, value); }

    public Asset getAsset(String key) {
        Object value = values.get(key);
        return value instanceof byte[] ? new Asset((byte[]) value) : null;
    }
}
