/*
 * Declares thirty callbacks, each taking one parcelable payload, that WearableCallbacksBinder
 * calls after reading a transaction; WearableCallbacksDefault makes each throw
 * UnsupportedOperationException until a subclass overrides it.
 */
package wearable.rpc;

import android.os.IInterface;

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
 * Each method maps to exactly one transaction code in WearableCallbacksBinder, for example
 * onStatus to 11 and onAccountEvent to 19.
 */
public interface WearableCallbacks extends IInterface {
    void onAccountEvent(zzbo zzbo);

    void onAudioEvent(zzfy zzfy);

    void onCallEvent(zzei zzei);

    void onCapabilityEvent(zzdi zzdi);

    void onChannelEvent(zzdw zzdw);

    void onConnectedNode(zzek zzek);

    void onConnectionInfo(zzbq zzbq);

    /**
     * Takes a DataHolder rather than a wearable internal type and is dispatched from code 5.
     */
    void onDataHolder(DataHolder dataHolder);

    void onDeviceEvent(zzdy zzdy);

    void onEntity(zzec zzec);

    void onInfoChanged(zzdk zzdk);

    /**
     * Receives code 28; WearableCallbacksDefault marks it deprecated and final.
     */
    void onLegacyResult(zzdr zzdr);

    void onLocalEvent(zzgc zzgc);

    void onMessageEvent(zzgm zzgm);

    /**
     * Receives a zzgq, the type ConfigCreator builds from a parcel, dispatched from code 12.
     */
    void onMetricEvent(zzgq zzgq);

    void onNodeInfo(zzee zzee);

    void onPathEvent(zzge zzge);

    void onPeerEvent(zzdt zzdt);

    void onPolicyEvent(zzgi zzgi);

    void onRecordEvent(zzdo zzdo);

    void onRemoteEvent(zzdv zzdv);

    void onReportEvent(zzea zzea);

    void onRouteEvent(zzdg zzdg);

    /**
     * onServiceEvent and onTransferEvent take the same zzbu type, so only the transaction code, 15
     * or 16, decides which runs.
     */
    void onServiceEvent(zzbu zzbu);

    void onSessionEvent(zzdm zzdm);

    void onStateEvent(zzgk zzgk);

    void onStatus(Status status);

    void onSubscription(zzeg zzeg);

    void onTrackEvent(zzf zzf);

    void onTransferEvent(zzbu zzbu);
}
