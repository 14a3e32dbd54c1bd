package app.lifecycle;

/**
 * A part of the recording that holds resources (receivers, registrations, threads) and lets them go
 * when the recording ends.
 */
public interface Shutdownable {
    void shutdown();
}
