// Stand-in for the Wear OS data layer (play-services-wearable): its host, the Play services app, is
// not here and no watch is connected. Data items are kept on this phone, as the data layer does
// before a watch syncs; no node is reachable, so messages fail.
package com.google.android.gms.wearable;

import java.util.Set;

public class CapabilityInfo {
    private final String name;
    private final Set<Node> nodes;

    CapabilityInfo(String name, Set<Node> nodes) {
        this.name = name;
        this.nodes = nodes;
    }

    public Set<Node> getNodes() { return nodes; }
}
