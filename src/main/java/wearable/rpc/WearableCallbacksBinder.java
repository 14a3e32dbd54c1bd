/*
 * Receives binder transactions under the IWearableCallbacks descriptor and routes each to one
 * WearableCallbacks method by its code. V1 reads a single parcelable from data using the CREATOR
 * of the type that method expects, calls the method, and writes no-exception to reply only after
 * it returns. Unknown codes return false without touching reply. Subclasses supply the handlers,
 * since V1 is final and the class is abstract.
 */
package wearable.rpc;

import android.os.Parcel;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.internal.wearable.a1_2;
import com.google.android.gms.internal.wearable.b0_2;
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
 * Implements WearableCallbacks so that V1 can call every handler on this instance, leaving their
 * bodies to subclasses.
 */
public abstract class WearableCallbacksBinder extends b0_2 implements WearableCallbacks {
    @Override
    protected final boolean V1(int code, Parcel data, Parcel reply, int flags) {
        // Codes 1, 21, 24, 25 and 31 to 33 have no case, nor does anything above 37, so they fall
        // to default.
        switch (code) {
            case 2:
                // Each case passes data and the type's CREATOR to a1_2.b and hands the result
                // straight to its handler, with no check on that value here.
                onDeviceEvent(a1_2.b(data, zzdy.CREATOR));
                break;
            case 3:
                onPathEvent(a1_2.b(data, zzge.CREATOR));
                break;
            case 4:
                onNodeInfo(a1_2.b(data, zzee.CREATOR));
                break;
            case 5:
                onDataHolder(a1_2.b(data, DataHolder.CREATOR));
                break;
            case 6:
                onRouteEvent(a1_2.b(data, zzdg.CREATOR));
                break;
            case 7:
                onMessageEvent(a1_2.b(data, zzgm.CREATOR));
                break;
            case 8:
                onCallEvent(a1_2.b(data, zzei.CREATOR));
                break;
            case 9:
                onConnectedNode(a1_2.b(data, zzek.CREATOR));
                break;
            case 10:
                onEntity(a1_2.b(data, zzec.CREATOR));
                break;
            case 11:
                // Code 11 carries a Status rather than a wearable internal type, read through
                // Status.CREATOR.
                onStatus(a1_2.b(data, Status.CREATOR));
                break;
            case 12:
                onMetricEvent(a1_2.b(data, zzgq.CREATOR));
                break;
            case 13:
                onReportEvent(a1_2.b(data, zzea.CREATOR));
                break;
            case 14:
                onAudioEvent(a1_2.b(data, zzfy.CREATOR));
                break;
            case 15:
                // Codes 15 and 16 both read zzbu; swapping these two cases would send each payload
                // to the other handler.
                onServiceEvent(a1_2.b(data, zzbu.CREATOR));
                break;
            case 16:
                onTransferEvent(a1_2.b(data, zzbu.CREATOR));
                break;
            case 17:
                onSessionEvent(a1_2.b(data, zzdm.CREATOR));
                break;
            case 18:
                onRecordEvent(a1_2.b(data, zzdo.CREATOR));
                break;
            case 19:
                onAccountEvent(a1_2.b(data, zzbo.CREATOR));
                break;
            case 20:
                onConnectionInfo(a1_2.b(data, zzbq.CREATOR));
                break;
            case 22:
                onInfoChanged(a1_2.b(data, zzdk.CREATOR));
                break;
            case 23:
                onCapabilityEvent(a1_2.b(data, zzdi.CREATOR));
                break;
            case 26:
                onTrackEvent(a1_2.b(data, zzf.CREATOR));
                break;
            case 27:
                onPolicyEvent(a1_2.b(data, zzgi.CREATOR));
                break;
            case 28:
                onLegacyResult(a1_2.b(data, zzdr.CREATOR));
                break;
            case 29:
                onRemoteEvent(a1_2.b(data, zzdv.CREATOR));
                break;
            case 30:
                onPeerEvent(a1_2.b(data, zzdt.CREATOR));
                break;
            case 34:
                onStateEvent(a1_2.b(data, zzgk.CREATOR));
                break;
            case 35:
                onSubscription(a1_2.b(data, zzeg.CREATOR));
                break;
            case 36:
                onLocalEvent(a1_2.b(data, zzgc.CREATOR));
                break;
            case 37:
                onChannelEvent(a1_2.b(data, zzdw.CREATOR));
                break;
            // Returns false to the caller of V1 and writes nothing to reply.
            default:
                return false;
        }
        // Reached only after a handler returns; if it throws, as every WearableCallbacksDefault
        // handler does, this write is skipped and the exception leaves V1.
        reply.writeNoException();
        return true;
    }

    /**
     * Hands the IWearableCallbacks descriptor string to the b0_2 constructor.
     */
    public WearableCallbacksBinder() {
        super("com.google.android.gms.wearable.internal.IWearableCallbacks");
    }
}
