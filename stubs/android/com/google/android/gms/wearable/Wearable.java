// Stand-in for the Wear OS data layer (play-services-wearable): its host, the Play services app, is
// not here and no watch is connected. Data items are kept on this phone, as the data layer does
// before a watch syncs; no node is reachable, so messages fail.
package com.google.android.gms.wearable;

import android.content.Context;

public class Wearable {
    private static final DataClient dataClient = new DataClient();
    private static final MessageClient messageClient = new MessageClient();
    private static final CapabilityClient capabilityClient = new CapabilityClient();

    public static DataClient getDataClient(Context context) { return dataClient; }

    public static MessageClient getMessageClient(Context context) { return messageClient; }

    public static CapabilityClient getCapabilityClient(Context context) { return capabilityClient; }
}
