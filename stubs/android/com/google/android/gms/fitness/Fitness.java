// Stand-in for Google Fit (play-services-fitness, not served here): the Fit store lives in the Play
// services app, which is not here, so no account has Fit permissions and inserts fail.
package com.google.android.gms.fitness;

import android.content.Context;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class Fitness {
    public static SessionsClient getSessionsClient(Context context, GoogleSignInAccount account) {
        return new SessionsClient();
    }
}
