/*
 * Runs onTick repeatedly at a fixed interval on a Handler and counts ticks to derive elapsed time.
 * Each tick checks the running flag, increments the count, calls onTick, then reposts itself after
 * the current interval. stop clears the flag and removes pending posts, so a tick still queued
 * does nothing. start resets the count to zero.
 */
package timer;

import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A repeating timer posted on a Handler.  The timer is incremented by itself
 * rather than by an input for additional simplicity.
 */
public abstract class PeriodicTimer {

    private final int MILLIS_PER_SECOND = 1000;
    private final Handler handler;
    private final AtomicBoolean running;
    private final AtomicLong tickCount;
    private final AtomicInteger intervalMillis;
    private final Runnable tickTask;

    public PeriodicTimer (final int intervalMillis) {
        // A Handler made with no Looper argument binds to the constructing thread's Looper, so
        // ticks run on that thread.
        this.handler = new Handler();
        this.running = new AtomicBoolean(false);
        this.tickCount = new AtomicLong(0);
        this.intervalMillis = new AtomicInteger(intervalMillis);
        this.tickTask = new Runnable() { @Override public void run() {
            if (running.get()) { tickCount.incrementAndGet(); onTick(); scheduleNext(); }
        }};
    }

    private void scheduleNext () {
        // Removing any pending tick first keeps repeated calls from building parallel chains of
        // the same task.
        handler.removeCallbacks(tickTask);
        handler.postDelayed(tickTask, intervalMillis.get());
    }

    public void restart (final boolean isImmediate) {
        stop();
        start(isImmediate);
    }

    public void setIntervalMillis (final int intervalMillis) {
        this.intervalMillis.set(intervalMillis);
        // Restarting resets the count to zero and waits one full new interval before the next
        // tick.
        restartDeferred();
    }

    public void start (final boolean isImmediate) {
        running.set(true);
        tickCount.set(0);

        if (isImmediate) {
            handler.post(tickTask);
        }
        else {
            scheduleNext();
        }
    }

    public void stop () {
        running.set(false);
        handler.removeCallbacks(tickTask);
    }

    public long getTickCount () {
        return tickCount.get();
    }

    public long getElapsedMillis () {
        // Assumes every tick used the current interval; for example, 5 ticks at 200 ms give 1000
        // ms, so getElapsedSeconds returns 1.
        return tickCount.get() * intervalMillis.get();
    }

    public long getElapsedSeconds () {
        return getElapsedMillis() / MILLIS_PER_SECOND;
    }

    public boolean isRunning () {
        return running.get();
    }

    protected abstract void onTick ();

    public void resetTickCount () {
        tickCount.set(0);
    }

    public void restartDeferred () {restart(false);}
    public void startDeferred () {start(false);}
}
