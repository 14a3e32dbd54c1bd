/*
 * Carries a listener, a d_2 holder and intent filters into an e5.i_2 call; accept wraps its second
 * argument in a VoidStatusCallback and passes it, with all three stored values, to s0 on the
 * first.
 */
package wearable.rpc;

import android.content.IntentFilter;

import com.google.android.gms.common.api.internal.d_2;
import com.google.android.gms.wearable.b_2;

import p6.k_2;

final class AddListenerCall implements e5.i_2 {
    private final b_2.a_2 listener;
    private final d_2 holder;
    private final IntentFilter[] intentFilters;

    @Override
    public final void accept(Object obj, Object obj2) {
        ((p2_2) obj).s0(new VoidStatusCallback((k_2) obj2), this.listener, this.holder, this.intentFilters);
    }

    AddListenerCall(b_2.a_2 listener, d_2 holder, IntentFilter[] intentFilterArr) {
        this.listener = listener;
        this.holder = holder;
        this.intentFilters = intentFilterArr;
    }
}
