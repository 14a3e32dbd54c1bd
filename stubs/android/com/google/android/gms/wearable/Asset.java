// Stand-in for the Wear OS data layer (play-services-wearable): its host, the Play services app, is
// not here and no watch is connected. Data items are kept on this phone, as the data layer does
// before a watch syncs; no node is reachable, so messages fail.
// An asset is a blob a watch attaches to a data item; the data map hands one out for the bytes it keeps.
package com.google.android.gms.wearable;

public class Asset {
    /** The bytes a watch attached to a data item. */
    final byte[] data;

    Asset(byte[] data) { this.data = data; }
}
