// Stand-in for the Credentials API (Smart Lock for Passwords, play-services-auth): the credential
// store lives in the Play services app, which is not here, so lookups and saves fail.
package com.google.android.gms.auth.api.credentials;

public class CredentialRequestResponse {
    private final Credential credential;

    CredentialRequestResponse(Credential credential) { this.credential = credential; }

    public Credential getCredential() { return credential; }
}
