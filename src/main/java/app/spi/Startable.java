package app.spi;

/**
 * A part that runs between start and stop.
 */
public interface Startable {
    void start();

    void stop();

    boolean isStarted();
}
