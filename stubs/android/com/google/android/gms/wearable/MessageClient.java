// Stand-in for the Wear OS data layer (play-services-wearable): its host, the Play services app, is
// not here and no watch is connected. Data items are kept on this phone, as the data layer does
// before a watch syncs; no node is reachable, so messages fail.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class MessageClient {
    MessageClient() {}

    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        return Tasks.forException(new ApiException(new Status(4000, "Target node not connected: " + nodeId)));
    }

    public interface OnMessageReceivedListener {
        void onMessageReceived(MessageEvent event);
    }
}
