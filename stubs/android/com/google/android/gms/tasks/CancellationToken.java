// Stand-in for Google Play services Tasks: the token of a CancellationTokenSource; a call that
// takes it registers what to undo when it is cancelled.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public class CancellationToken {
    private final List<Runnable> onCancel = new ArrayList<>();
    private boolean cancelled;

    synchronized void cancel() {
        if (cancelled) return;
        cancelled = true;
        for (Runnable r : onCancel) r.run();
        onCancel.clear();
    }

    /** For the stand-in clients in other packages: runs r now if already cancelled. */
    public synchronized void whenCancelled(Runnable r) {
        if (cancelled) r.run(); else onCancel.add(r);
    }
}
