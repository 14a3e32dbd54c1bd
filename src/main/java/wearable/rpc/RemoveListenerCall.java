/*
 * Passes the stored listener and a BooleanStatusCallback to t0, so status 4002 completes with
 * false instead of failing.
 */
package wearable.rpc;

import com.google.android.gms.wearable.b_2;

import p6.k_2;

final class RemoveListenerCall implements e5.i_2 {
    private final b_2.a_2 listener;

    @Override
    public final void accept(Object obj, Object obj2) {
        ((p2_2) obj).t0(new BooleanStatusCallback((k_2) obj2), this.listener);
    }

    RemoveListenerCall(b_2.a_2 listener) {
        this.listener = listener;
    }
}
