/*
 * Base for wearable calls that passes h_2.f and the client to b_2; subclasses such as
 * PathOperation supply d and o.
 */
package wearable.rpc;

import com.google.android.gms.common.api.c_2;
import com.google.android.gms.common.api.internal.b_2;
import com.google.android.gms.wearable.h_2;

import d5.f_2;

abstract class WearableOperation<R extends f_2> extends b_2<R, p2_2> {
    public WearableOperation(c_2 apiClient) {
        super(h_2.f, apiClient);
    }
}
