package app.executors;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Makes the executors the app's suppliers hand out.
 */
public class ExecutorFactory {
    private static final ExecutorFactory INSTANCE = new ExecutorFactory();

    public static ExecutorFactory getInstance() {
        return INSTANCE;
    }

    /**
     * A scheduled pool of the given size whose threads run at the given priority.
     */
    public ScheduledExecutorService newScheduledExecutor(int threads, ExecutorPriority priority) {
        return Executors.newScheduledThreadPool(threads, task -> {
            Thread thread = new Thread(task);
            thread.setPriority(priority.threadPriority);
            return thread;
        });
    }
}
