// Stand-in for Google Play services Tasks: hands out the token a call can be cancelled with.
package com.google.android.gms.tasks;

public class CancellationTokenSource {
    private final CancellationToken token = new CancellationToken();

    public CancellationToken getToken() { return token; }

    public void cancel() { token.cancel(); }
}
