/*
 * Captures the name and capability set of another s6.a_2 at construction and returns them
 * unchanged; the set reference from o0 is stored as is, without copying.
 */
package wearable.rpc;

import java.util.Set;

import s6.a_2;
import s6.j_2;

public final class NodeSnapshot implements a_2 {
    private final String nodeName;
    private final Set<j_2> capabilities;

    public NodeSnapshot(a_2 info) {
        this.nodeName = info.getName();
        this.capabilities = info.o0();
    }

    @Override
    public final String getName() {
        return this.nodeName;
    }

    @Override
    public final Set<j_2> o0() {
        return this.capabilities;
    }
}
