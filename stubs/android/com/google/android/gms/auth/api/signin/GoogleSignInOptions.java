// Stand-in for Google Sign-In (play-services-auth): the sign-in service lives in the Play services
// app, which is not here, so no account is signed in and every sign-in ends as failed.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, false);
    private final String serverClientId;
    private final boolean email;

    private GoogleSignInOptions(String serverClientId, boolean email) {
        this.serverClientId = serverClientId;
        this.email = email;
    }

    public static final class Builder {
        private String serverClientId;
        private boolean email;

        public Builder() {}

        public Builder(GoogleSignInOptions options) {
            serverClientId = options.serverClientId;
            email = options.email;
        }

        public Builder requestIdToken(String serverClientId) { this.serverClientId = serverClientId; return this; }

        public Builder requestEmail() { email = true; return this; }

        public Builder addExtension(GoogleSignInOptionsExtension extension) { return this; }

        public GoogleSignInOptions build() { return new GoogleSignInOptions(serverClientId, email); }
    }
}
