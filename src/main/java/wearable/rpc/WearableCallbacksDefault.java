/*
 * Gives every WearableCallbacks method a body that throws UnsupportedOperationException, so a
 * subclass overrides only the callbacks it expects and any other dispatched code fails inside
 * WearableCallbacksBinder.V1. Nine handlers are final and cannot be overridden: onLegacyResult,
 * onPeerEvent, onSubscription, onDeviceEvent, onLocalEvent, onRemoteEvent, onReportEvent,
 * onMetricEvent and onStateEvent, so codes 28, 30, 35, 2, 36, 29, 13, 12 and 34 always throw for
 * any subclass.
 */
package wearable.rpc;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.internal.zzbo;
import com.google.android.gms.wearable.internal.zzbq;
import com.google.android.gms.wearable.internal.zzbu;
import com.google.android.gms.wearable.internal.zzdg;
import com.google.android.gms.wearable.internal.zzdi;
import com.google.android.gms.wearable.internal.zzdk;
import com.google.android.gms.wearable.internal.zzdm;
import com.google.android.gms.wearable.internal.zzdo;
import com.google.android.gms.wearable.internal.zzdr;
import com.google.android.gms.wearable.internal.zzdt;
import com.google.android.gms.wearable.internal.zzdv;
import com.google.android.gms.wearable.internal.zzdw;
import com.google.android.gms.wearable.internal.zzdy;
import com.google.android.gms.wearable.internal.zzea;
import com.google.android.gms.wearable.internal.zzec;
import com.google.android.gms.wearable.internal.zzee;
import com.google.android.gms.wearable.internal.zzeg;
import com.google.android.gms.wearable.internal.zzei;
import com.google.android.gms.wearable.internal.zzek;
import com.google.android.gms.wearable.internal.zzf;
import com.google.android.gms.wearable.internal.zzfy;
import com.google.android.gms.wearable.internal.zzgc;
import com.google.android.gms.wearable.internal.zzge;
import com.google.android.gms.wearable.internal.zzgi;
import com.google.android.gms.wearable.internal.zzgk;
import com.google.android.gms.wearable.internal.zzgm;
import com.google.android.gms.wearable.internal.zzgq;

/**
 * The class is concrete, so an instance can be created with nothing overridden, but every one of
 * the thirty codes then throws before reply.writeNoException.
 */
public class WearableCallbacksDefault extends WearableCallbacksBinder {
    @Override
    @Deprecated
    public final void onLegacyResult(zzdr zzdr) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onConnectedNode(zzek zzek) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onChannelEvent(zzdw zzdw) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onEntity(zzec zzec) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void onPeerEvent(zzdt zzdt) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onDataHolder(DataHolder dataHolder) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onCapabilityEvent(zzdi zzdi) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onMessageEvent(zzgm zzgm) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onConnectionInfo(zzbq zzbq) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onTransferEvent(zzbu zzbu) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onNodeInfo(zzee zzee) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void onSubscription(zzeg zzeg) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onInfoChanged(zzdk zzdk) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void onDeviceEvent(zzdy zzdy) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onPathEvent(zzge zzge) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void onLocalEvent(zzgc zzgc) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void onRemoteEvent(zzdv zzdv) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onServiceEvent(zzbu zzbu) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onStatus(Status status) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void onReportEvent(zzea zzea) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onAccountEvent(zzbo zzbo) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onCallEvent(zzei zzei) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onRecordEvent(zzdo zzdo) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onSessionEvent(zzdm zzdm) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onTrackEvent(zzf zzf) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onAudioEvent(zzfy zzfy) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void onMetricEvent(zzgq zzgq) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void onStateEvent(zzgk zzgk) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onRouteEvent(zzdg zzdg) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onPolicyEvent(zzgi zzgi) {
        throw new UnsupportedOperationException();
    }
}
