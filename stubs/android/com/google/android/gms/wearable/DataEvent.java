// Stand-in for the Wear OS data layer (play-services-wearable): its host, the Play services app, is
// not here and no watch is connected. Data items are kept on this phone, as the data layer does
// before a watch syncs; no node is reachable, so messages fail.
package com.google.android.gms.wearable;

public class DataEvent {
    public static final int TYPE_CHANGED = 1;
    private final int type;
    private final DataItem item;

    DataEvent(int type, DataItem item) {
        this.type = type;
        this.item = item;
    }

    public int getType() { return type; }

    public DataItem getDataItem() { return item; }
}
