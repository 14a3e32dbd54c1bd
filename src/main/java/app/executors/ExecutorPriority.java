package app.executors;

/**
 * The priority of the threads an ExecutorFactory executor runs its tasks on.
 */
public enum ExecutorPriority {
    DEFAULT(Thread.NORM_PRIORITY);

    final int threadPriority;

    ExecutorPriority(int threadPriority) {
        this.threadPriority = threadPriority;
    }
}
