/*
 * Adapts a d_2.d_3 to the e_2.a_2 type by forwarding r0 and release to the wrapped object, holding
 * no state of its own.
 */
package wearable.rpc;

import com.google.android.gms.wearable.d_2;
import com.google.android.gms.wearable.e_2;

import java.io.InputStream;

final class ChannelStreamAdapter extends e_2.a_2 {
    private final d_2.d_3 stream;

    @Override
    public final InputStream r0() {
        return this.stream.r0();
    }

    @Override
    public final void release() {
        this.stream.release();
    }

    ChannelStreamAdapter(d_2.d_3 stream) {
        this.stream = stream;
    }
}
