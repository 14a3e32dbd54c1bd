/*
 * Sends a boolean flag and a byte array back through the binder given at construction, written in
 * that order into one parcel sent with code 1.
 */
package wearable.rpc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.wearable.a1_2;
import com.google.android.gms.internal.wearable.a_2;

public final class RpcResponseProxy extends a_2 {
    public final void respond(boolean success, byte[] response) throws RemoteException {
        Parcel data = X1();
        a1_2.a(data, success);
        data.writeByteArray(response);
        W1(1, data);
    }

    RpcResponseProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.wearable.internal.IRpcResponseCallback");
    }
}
