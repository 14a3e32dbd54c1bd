// Stand-in for the Wear OS data layer (play-services-wearable): its host, the Play services app, is
// not here and no watch is connected. Data items are kept on this phone, as the data layer does
// before a watch syncs; no node is reachable, so messages fail.
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataMapRequest {
    private final Uri uri;
    private final DataMap dataMap = new DataMap();

    private PutDataMapRequest(Uri uri) { this.uri = uri; }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(new Uri.Builder().scheme("wear").authority("local").path(path).build());
    }

    public Uri getUri() { return uri; }

    public DataMap getDataMap() { return dataMap; }

    public PutDataRequest asPutDataRequest() { return new PutDataRequest(uri, new DataMap(dataMap)); }
}
