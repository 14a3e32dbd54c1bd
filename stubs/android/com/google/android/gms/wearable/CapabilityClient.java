// Stand-in for the Wear OS data layer (play-services-wearable): its host, the Play services app, is
// not here and no watch is connected. Data items are kept on this phone, as the data layer does
// before a watch syncs; no node is reachable, so messages fail.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Collections;

public class CapabilityClient {
    public static final int FILTER_REACHABLE = 1;

    CapabilityClient() {}

    /** No watch connects, so the listener is never called. */
    public Task<Void> addListener(OnCapabilityChangedListener listener, String capability) {
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnCapabilityChangedListener listener, String capability) {
        return Tasks.forResult(true);
    }

    public Task<CapabilityInfo> getCapability(String capability, int nodeFilter) {
        return Tasks.forResult(new CapabilityInfo(capability, Collections.emptySet()));
    }

    public interface OnCapabilityChangedListener {
        void onCapabilityChanged(CapabilityInfo info);
    }
}
