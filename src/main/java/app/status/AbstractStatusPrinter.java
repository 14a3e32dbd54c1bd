/*
 * Prints status events to a print stream chosen by subclasses, but only while started. start also
 * replays statuses already held by the context's status manager that are younger than
 * retrospectiveMillis, so messages added just before the printer was attached still appear. stop
 * only clears the flag.
 */
package app.status;

import java.io.PrintStream;

import app.spi.ContextHolder;
import app.spi.Startable;
import app.util.StatusFormatter;

abstract class AbstractStatusPrinter extends ContextHolder implements StatusListener, Startable {

    boolean started = false;
    /**
     * Replay window in milliseconds; 0 or less turns the replay in start off.
     */
    long retrospectiveMillis = 300;

    abstract protected PrintStream getPrintStream();

    /**
     * Prints the status to the print stream.
     */
    private void printStatus(Status status) {
        StringBuilder sb = new StringBuilder();
        StatusFormatter.appendStatus(sb, "", status);
        getPrintStream().print(sb);
    }

    private void printRetrospectiveStatuses() {
        if (context == null) {
            return;
        }

        long now = System.currentTimeMillis();
        StatusManager sm = context.getStatusManager();

        for (Status status : sm.getStatuses()) {
            long timestamp = status.getTimestamp();
            long distanceInMillis = now - timestamp;
            // With the default 300, a status stamped 250 ms ago is printed and one stamped exactly
            // 300 ms ago is not.
            if (distanceInMillis < retrospectiveMillis) {
                printStatus(status);
            }
        }
    }

    /**
     * Is the {@link AbstractStatusPrinter} started?
     */
    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public void onStatusEvent(Status status) {
        if (!started)
            return;
        printStatus(status);
    }

    /**
     * Start the {@link AbstractStatusPrinter}.
     */
    @Override
    public void start() {
        started = true;
        if (retrospectiveMillis > 0)
            printRetrospectiveStatuses();
    }

    /**
     * Stop the {@link AbstractStatusPrinter}.
     */
    @Override
    public void stop() {
        started = false;
    }
}
