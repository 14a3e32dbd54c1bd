/*
 * Rebuilds an ExperimentTokens object from a SafeParcel-formatted Parcel. It reads the object
 * header to learn where this object's data ends, then loops over tagged fields, storing each known
 * field ID in a local and skipping IDs it does not know. Fields absent from the parcel stay null.
 * After the loop it checks that the read position is exactly at the end before constructing the
 * object.
 */
package app.phenotype;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.phenotype.ExperimentTokens;

public final class ExperimentTokensCreator implements Parcelable.Creator {
    public final Object createFromParcel(Parcel parcel) {
        String name = null;
        int[] ids = null;
        byte[][] fourthTokenSet = null;
        byte[][] thirdTokenSet = null;
        byte[][] secondTokenSet = null;
        byte[][] firstTokenSet = null;
        byte[] directTokens = null;
        byte[][] extraTokenSet = null;
        // end is the absolute parcel position just past this object's data; stopping there keeps
        // the loop from consuming data that follows.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        while (parcel.dataPosition() < end) {
            // The header carries the field ID that selects the case, and the same header is passed
            // to the reader for that field.
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    name = SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    directTokens = SafeParcelReader.createByteArray(parcel, header);
                    break;
                case 4:
                    firstTokenSet = SafeParcelReader.createByteArrayArray(parcel, header);
                    break;
                case 5:
                    secondTokenSet = SafeParcelReader.createByteArrayArray(parcel, header);
                    break;
                case 6:
                    thirdTokenSet = SafeParcelReader.createByteArrayArray(parcel, header);
                    break;
                case 7:
                    fourthTokenSet = SafeParcelReader.createByteArrayArray(parcel, header);
                    break;
                case 8:
                    ids = SafeParcelReader.createIntArray(parcel, header);
                    break;
                case 9:
                    extraTokenSet = SafeParcelReader.createByteArrayArray(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Constructor order differs from field ID order: ids, read from ID 8, goes after
        // fourthTokenSet.
        return new ExperimentTokens(name, directTokens, firstTokenSet, secondTokenSet, thirdTokenSet, fourthTokenSet, ids, extraTokenSet);
    }

    public final Object[] newArray(int i) {
        return new ExperimentTokens[i];
    }
}
