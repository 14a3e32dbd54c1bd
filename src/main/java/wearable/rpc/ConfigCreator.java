/*
 * Rebuilds a zzgq from a parcel by scanning tagged fields until dataPosition reaches the bound
 * from SafeParcelReader.C, keeping an int, a long and a zzga list.
 */
package wearable.rpc;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.wearable.internal.zzga;
import com.google.android.gms.wearable.internal.zzgq;

import java.util.ArrayList;

public final class ConfigCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.C(parcel);
        int intValue = 0;
        ArrayList arrayList = null;
        long longValue = 0;
        // Fields may come in any order, ids other than 2, 3 and 4 are handed to
        // SafeParcelReader.B, and a repeated id overwrites the earlier value.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.u(parcel);
            int fieldId = SafeParcelReader.m(header);
            if (fieldId == 2) {
                intValue = SafeParcelReader.w(parcel, header);
            } else if (fieldId == 3) {
                longValue = SafeParcelReader.y(parcel, header);
            } else if (fieldId != 4) {
                SafeParcelReader.B(parcel, header);
            } else {
                arrayList = SafeParcelReader.k(parcel, header, zzga.CREATOR);
            }
        }
        SafeParcelReader.l(parcel, end);
        // Absent fields keep their defaults, so a parcel holding only field 3 yields zzgq(0,
        // thatLong, null).
        return new zzgq(intValue, longValue, arrayList);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzgq[size];
    }
}
