// Stand-in for Google Play services base: a failure the user could resolve in a Play services
// screen. The stand-ins never raise it, as that screen is not here.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.IntentSender;

public class ResolvableApiException extends ApiException {
    public ResolvableApiException(Status status) { super(status); }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("No resolution without Google Play services");
    }
}
