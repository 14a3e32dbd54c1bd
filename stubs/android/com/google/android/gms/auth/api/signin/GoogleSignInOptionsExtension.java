// Stand-in for Google Sign-In (play-services-auth): extra scopes an API (here Google Fit) asks for.
package com.google.android.gms.auth.api.signin;

public interface GoogleSignInOptionsExtension {}
