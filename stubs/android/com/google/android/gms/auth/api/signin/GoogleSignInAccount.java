// Stand-in for Google Sign-In (play-services-auth): the sign-in service lives in the Play services
// app, which is not here, so no account is signed in and every sign-in ends as failed.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email;
    private final String idToken;

    GoogleSignInAccount(String email, String idToken) {
        this.email = email;
        this.idToken = idToken;
    }

    public String getEmail() { return email; }

    public String getIdToken() { return idToken; }
}
