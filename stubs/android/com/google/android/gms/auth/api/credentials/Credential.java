// Stand-in for the Credentials API (Smart Lock for Passwords, play-services-auth): the credential
// store lives in the Play services app, which is not here, so lookups and saves fail.
// A Credential is parcelable, as it comes back in a result intent.
package com.google.android.gms.auth.api.credentials;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class Credential implements Parcelable {
    private final String id;
    private final String password;
    private final Uri profilePictureUri;

    Credential(String id, String password, Uri profilePictureUri) {
        this.id = id;
        this.password = password;
        this.profilePictureUri = profilePictureUri;
    }

    public String getId() { return id; }

    public String getPassword() { return password; }

    @Override public int describeContents() { return 0; }

    @Override public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(password);
        out.writeParcelable(profilePictureUri, flags);
    }

    public static final Creator<Credential> CREATOR = new Creator<Credential>() {
        @Override public Credential createFromParcel(Parcel in) {
            return new Credential(in.readString(), in.readString(), in.readParcelable(Uri.class.getClassLoader()));
        }
        @Override public Credential[] newArray(int size) { return new Credential[size]; }
    };

    public static final class Builder {
        private final String id;
        private String password;
        private Uri profilePictureUri;

        public Builder(String id) { this.id = id; }

        public Builder setPassword(String password) { this.password = password; return this; }

        public Builder setProfilePictureUri(Uri uri) { profilePictureUri = uri; return this; }

        public Credential build() { return new Credential(id, password, profilePictureUri); }
    }
}
