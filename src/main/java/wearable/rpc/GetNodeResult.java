/*
 * Pairs a Status with an s6.a_2 node, returned by getStatus and B0; PathOperation builds one with
 * a null node from its Status-only path.
 */
package wearable.rpc;

import com.google.android.gms.common.api.Status;

import s6.a_2;

public final class GetNodeResult implements com.google.android.gms.wearable.a_2.b_2 {
    private final Status status;
    private final a_2 node;

    @Override
    public final a_2 B0() {
        return this.node;
    }

    @Override
    public final Status getStatus() {
        return this.status;
    }

    public GetNodeResult(Status status, a_2 node) {
        this.status = status;
        this.node = node;
    }
}
