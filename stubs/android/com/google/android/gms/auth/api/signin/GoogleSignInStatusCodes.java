// Stand-in for Google Sign-In (play-services-auth): the sign-in service lives in the Play services
// app, which is not here, so no account is signed in and every sign-in ends as failed.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class GoogleSignInStatusCodes extends CommonStatusCodes {
    private GoogleSignInStatusCodes() {}

    public static String getStatusCodeString(int code) { return CommonStatusCodes.getStatusCodeString(code); }
}
