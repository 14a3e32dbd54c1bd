package app.wahoo.listeners;

/**
 * The outcome of a power meter's manual zero (offset) calibration, over BLE or ANT+.
 */
public interface ManualZeroResult {
}
