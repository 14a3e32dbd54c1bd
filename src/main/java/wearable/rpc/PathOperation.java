/*
 * Sends a path and int flags as a WearableOperation whose result type is GetNodeResult.
 */
package wearable.rpc;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.a_2;
import com.google.android.gms.common.api.c_2;

import d5.f_2;

final class PathOperation extends WearableOperation {
    final String path;
    final int flags;

    PathOperation(e3_2 api, c_2 apiClient, String path, int flags) {
        super(apiClient);
        this.path = path;
        this.flags = flags;
    }

    @Override
    protected final f_2 d(Status status) {
        return new GetNodeResult(status, null);
    }

    @Override
    protected final void o(a_2.b_2 client) {
        ((f1_2) ((p2_2) client).B()).d2(new i2_2(this), this.path, this.flags);
    }
}
