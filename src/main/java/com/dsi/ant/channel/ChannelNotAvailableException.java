/*
 * An exception carrying a reason and a message that can cross process boundaries as a Parcelable:
 * writeToParcel stores the reason's raw integer and then the message, and CREATOR rebuilds the
 * exception through the private Parcel constructor.
 */
package com.dsi.ant.channel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Explains why no channel is currently available.
 */
public final class ChannelNotAvailableException extends Exception implements Parcelable {

    public final ChannelNotAvailableReason reason;

    public ChannelNotAvailableException (final ChannelNotAvailableReason reason, String detailMessage) {
        super(detailMessage);
        this.reason = reason;
    }

// Parcelable interfaces ///////////////////////////////////////////////////
    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(reason.getRawValue());
        dest.writeString(getMessage());
    }

    private ChannelNotAvailableException (Parcel parcel) {
        // Reads must follow the order used in writeToParcel, the int first and then the string,
        // and the int is turned back into a reason through create.
        this(ChannelNotAvailableReason.create(parcel.readInt()), parcel.readString());
    }

    public static final Parcelable.Creator<ChannelNotAvailableException> CREATOR = new Parcelable.Creator<ChannelNotAvailableException>() {
        public ChannelNotAvailableException createFromParcel(Parcel in) {
            return new ChannelNotAvailableException(in);
        }

        public ChannelNotAvailableException[] newArray(int size) {
            return new ChannelNotAvailableException[size];
        }
    };

}
