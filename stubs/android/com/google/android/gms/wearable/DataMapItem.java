// Stand-in for the Wear OS data layer (play-services-wearable): its host, the Play services app, is
// not here and no watch is connected. Data items are kept on this phone, as the data layer does
// before a watch syncs; no node is reachable, so messages fail.
package com.google.android.gms.wearable;

public class DataMapItem {
    private final DataItem item;

    private DataMapItem(DataItem item) { this.item = item; }

    public static DataMapItem fromDataItem(DataItem item) { return new DataMapItem(item); }

    public DataMap getDataMap() { return item.dataMap; }
}
