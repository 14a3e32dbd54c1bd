// Stand-in for Google Fit (play-services-fitness, not served here): the Fit store lives in the Play
// services app, which is not here, so no account has Fit permissions and inserts fail.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SessionsClient {
    SessionsClient() {}

    public Task<Void> insertSession(SessionInsertRequest request) {
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "Google Fit is not available")));
    }
}
