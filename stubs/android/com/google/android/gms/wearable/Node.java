// Stand-in for the Wear OS data layer (play-services-wearable): its host, the Play services app, is
// not here and no watch is connected. Data items are kept on this phone, as the data layer does
// before a watch syncs; no node is reachable, so messages fail.
package com.google.android.gms.wearable;

public class Node {
    private final String id;
    private final boolean nearby;

    Node(String id, boolean nearby) {
        this.id = id;
        this.nearby = nearby;
    }

    public String getId() { return id; }

    public boolean isNearby() { return nearby; }
}
