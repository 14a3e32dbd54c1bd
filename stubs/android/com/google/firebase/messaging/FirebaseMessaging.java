// Stand-in for Firebase Cloud Messaging (needs a configured Firebase app and Play services): the
// registration token is made once per process; no messages arrive.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final String token = UUID.randomUUID().toString();

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() { return instance; }

    public Task<String> getToken() { return Tasks.forResult(token); }
}
