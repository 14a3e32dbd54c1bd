/*
 * Dispatches IWearableListener transactions to the e1_2 methods by code. Most cases read one
 * parcelable with a1_2.b; code 5 reads a typed list, and code 13 reads a message plus an optional
 * reply binder. Unlike WearableCallbacksBinder, it writes nothing to reply on success, and unknown
 * codes, such as 10 to 12, return false.
 */
package wearable.rpc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.internal.wearable.a1_2;
import com.google.android.gms.internal.wearable.b0_2;
import com.google.android.gms.wearable.internal.zzag;
import com.google.android.gms.wearable.internal.zzax;
import com.google.android.gms.wearable.internal.zzfj;
import com.google.android.gms.wearable.internal.zzfw;
import com.google.android.gms.wearable.internal.zzi;
import com.google.android.gms.wearable.internal.zzl;

public abstract class WearableListenerBinder extends b0_2 implements e1_2 {
    @Override
    protected final boolean V1(int code, Parcel data, Parcel reply, int flags) {
        switch (code) {
            case 1:
                y1(a1_2.b(data, DataHolder.CREATOR));
                break;
            case 2:
                B(a1_2.b(data, zzfj.CREATOR));
                break;
            case 3:
                P1(a1_2.b(data, zzfw.CREATOR));
                break;
            case 4:
                z1(a1_2.b(data, zzfw.CREATOR));
                break;
            case 5:
                // Code 5 carries a list of zzfw, so it reads the whole typed list instead of a
                // single item.
                G(data.createTypedArrayList(zzfw.CREATOR));
                break;
            case 6:
                k1(a1_2.b(data, zzl.CREATOR));
                break;
            case 7:
                k0(a1_2.b(data, zzax.CREATOR));
                break;
            case 8:
                N(a1_2.b(data, zzag.CREATOR));
                break;
            case 9:
                A0(a1_2.b(data, zzi.CREATOR));
                break;
            case 13:
                zzfj message = a1_2.b(data, zzfj.CREATOR);
                // The parcel is read in sequence, so the binder must be read after the message, in
                // the order the sender wrote them.
                IBinder readStrongBinder = data.readStrongBinder();
                RpcResponseProxy responseProxy;
                if (readStrongBinder == null) {
                    // With no binder in the parcel, L1 receives null for the response side.
                    responseProxy = null;
                } else {
                    // Reuse the local callback when the binder lives in this process
                    IInterface queryLocalInterface = readStrongBinder.queryLocalInterface("com.google.android.gms.wearable.internal.IRpcResponseCallback");
                    // Otherwise a new RpcResponseProxy wraps the remote binder so that L1 can
                    // answer through respond.
                    responseProxy = queryLocalInterface instanceof RpcResponseProxy ? (RpcResponseProxy) queryLocalInterface : new RpcResponseProxy(readStrongBinder);
                }
                L1(message, responseProxy);
                break;
            default:
                return false;
        }
        return true;
    }

    public WearableListenerBinder() {
        super("com.google.android.gms.wearable.internal.IWearableListener");
    }
}
