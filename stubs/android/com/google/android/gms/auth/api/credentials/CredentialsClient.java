// Stand-in for the Credentials API (Smart Lock for Passwords, play-services-auth): the credential
// store lives in the Play services app, which is not here, so lookups and saves fail.
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class CredentialsClient {
    CredentialsClient() {}

    public Task<Void> disableAutoSignIn() { return Tasks.forResult(null); }

    public Task<CredentialRequestResponse> request(CredentialRequest request) { return unavailable(); }

    public Task<Void> save(Credential credential) { return unavailable(); }

    private static <T> Task<T> unavailable() {
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED, "Google Play services is not available")));
    }
}
