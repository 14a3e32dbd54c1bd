package com.ralrevio.connector.conn.characteristics;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs listener notifications on the main (UI) thread.
 */
final class MainThread {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private MainThread() {
    }

    static void post(Runnable runnable) {
        HANDLER.post(runnable);
    }
}
