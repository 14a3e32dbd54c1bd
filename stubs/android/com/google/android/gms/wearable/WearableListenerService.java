// Stand-in for the Wear OS data layer (play-services-wearable): its host, the Play services app, is
// not here and no watch is connected. Data items are kept on this phone, as the data layer does
// before a watch syncs; no node is reachable, so messages fail.
// The service the data layer binds to deliver events; with no watch, none are delivered.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service
        implements DataClient.OnDataChangedListener, MessageClient.OnMessageReceivedListener,
        CapabilityClient.OnCapabilityChangedListener {
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDataChanged(DataEventBuffer events) {}

    @Override public void onMessageReceived(MessageEvent event) {}

    @Override public void onCapabilityChanged(CapabilityInfo info) {}
}
