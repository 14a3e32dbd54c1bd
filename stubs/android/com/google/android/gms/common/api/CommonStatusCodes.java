// Stand-in for Google Play services base: the status codes the stand-ins answer with.
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int API_NOT_CONNECTED = 17;

    public static String getStatusCodeString(int code) {
        switch (code) {
            case SIGN_IN_REQUIRED: return "SIGN_IN_REQUIRED";
            case API_NOT_CONNECTED: return "API_NOT_CONNECTED";
            default: return "unknown status code: " + code;
        }
    }
}
