package app.wahoo.listeners;

/**
 * A trainer's accelerometer read-back (ReadAccelerometerResponse).
 */
public interface AccelerometerResult {
}
