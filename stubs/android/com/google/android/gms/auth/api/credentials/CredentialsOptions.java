// Stand-in for the Credentials API (Smart Lock for Passwords, play-services-auth): the credential
// store lives in the Play services app, which is not here, so lookups and saves fail.
package com.google.android.gms.auth.api.credentials;

public final class CredentialsOptions {
    private CredentialsOptions() {}

    public static final class Builder {
        public Builder forceEnableSaveDialog() { return this; }

        public CredentialsOptions build() { return new CredentialsOptions(); }
    }
}
