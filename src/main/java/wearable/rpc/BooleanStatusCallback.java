/*
 * Turns a Status into a Boolean outcome on the k_2 it holds: code 0 gives TRUE, 4002 gives FALSE,
 * and any other code goes to fail as an ApiException.
 */
package wearable.rpc;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;

import e5.c_2;
import p6.k_2;

final class BooleanStatusCallback implements c_2 {
    final k_2<Boolean> completionSource;

    @Override
    public final void a(Object obj) {
        Status status = (Status) obj;
        int statusCode = status.j1();
        if (statusCode == 0) {
            this.completionSource.c(Boolean.TRUE);
        } else if (statusCode == 4002) {
            // 4002 is reported as a negative result, not as a failure
            this.completionSource.c(Boolean.FALSE);
        } else {
            fail(status);
        }
    }

    BooleanStatusCallback(k_2<Boolean> completionSource) {
        this.completionSource = completionSource;
    }

    /**
     * Public so a caller can fail the result directly; code 4001, for example, ends here, while
     * VoidStatusCallback treats it as success.
     */
    public final void fail(Status status) {
        this.completionSource.b(new ApiException(status));
    }
}
