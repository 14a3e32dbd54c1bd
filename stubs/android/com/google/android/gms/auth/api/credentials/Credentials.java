// Stand-in for the Credentials API (Smart Lock for Passwords, play-services-auth): the credential
// store lives in the Play services app, which is not here, so lookups and saves fail.
package com.google.android.gms.auth.api.credentials;

import android.content.Context;

public final class Credentials {
    private Credentials() {}

    public static CredentialsClient getClient(Context context, CredentialsOptions options) {
        return new CredentialsClient();
    }
}
