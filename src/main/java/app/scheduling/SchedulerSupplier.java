/*
 * Provides a scheduled executor from the shared ExecutorFactory for the auto-search event
 * contract.
 */
package app.scheduling;

import app.executors.ExecutorFactory;
import app.executors.ExecutorPriority;

import java.util.concurrent.ScheduledExecutorService;

final class SchedulerSupplier implements AnalyticsEvent.AutoSearchEvent {
    SchedulerSupplier() {
    }

    @Override
    public final ScheduledExecutorService getExecutorService() {
        final ExecutorFactory factory =  ExecutorFactory.getInstance();
        return factory.newScheduledExecutor(1, ExecutorPriority.DEFAULT);
    }
}
