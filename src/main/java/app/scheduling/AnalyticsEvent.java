package app.scheduling;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Holds the supplier type SchedulerSupplier implements.
 */
interface AnalyticsEvent {
    /**
     * Supplies the scheduled executor its user runs on.
     */
    interface AutoSearchEvent {
        ScheduledExecutorService getExecutorService();
    }
}
