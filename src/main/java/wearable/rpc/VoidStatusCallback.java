/*
 * Completes its k_2 with null when the Status code is 0 or 4001 and otherwise fails it with an
 * ApiException through fail.
 */
package wearable.rpc;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;

import e5.c_2;
import p6.k_2;

final class VoidStatusCallback implements c_2 {
    final k_2<Void> completionSource;

    @Override
    public final void a(Object obj) {
        Status status = (Status) obj;
        int statusCode = status.j1();
        // 4001 counts as success as well
        if (statusCode == 0 || statusCode == 4001) {
            this.completionSource.c(null);
        } else {
            fail(status);
        }
    }

    VoidStatusCallback(k_2<Void> completionSource) {
        this.completionSource = completionSource;
    }

    /**
     * Unlike BooleanStatusCallback, code 4002 has no special case here and lands in this failure
     * path.
     */
    public final void fail(Status status) {
        this.completionSource.b(new ApiException(status));
    }
}
