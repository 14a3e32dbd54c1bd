/*
 * Holds the fields of a live log and copies them through an Android Parcel, writing and reading
 * them in the same order.
 */
package com.evdetor.mobile.lib.model.tracks;

import android.os.Parcel;
import android.os.Parcelable;

public class LiveLog implements Parcelable {
    public String id;
    public String user_id;
    public String trip_id;
    public int updates_count;
    public int update_interval;
    public boolean finalized;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(user_id);
        dest.writeString(trip_id);
        dest.writeInt(updates_count);
        dest.writeInt(update_interval);
        // The boolean is stored as 1 or 0, and the reader treats only 1 as true.
        dest.writeInt(finalized ? 1 : 0);
    }

    public static final Parcelable.Creator<LiveLog> CREATOR
            = new Parcelable.Creator<LiveLog>() {
        @Override
        public LiveLog createFromParcel(Parcel in) {
            return new LiveLog(in);
        }

        @Override
        public LiveLog[] newArray(int size) {
            return new LiveLog[size];
        }
    };

    private LiveLog(Parcel in) {
        id = in.readString();
        user_id = in.readString();
        trip_id = in.readString();
        updates_count = in.readInt();
        update_interval = in.readInt();
        finalized = in.readInt() == 1;
    }

    public LiveLog() {
        super();
    }
}
