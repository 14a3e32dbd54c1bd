package app.wahoo.listeners;

/**
 * Calibration values of an activity type, such as the running curve (RunCalibrationData).
 */
public interface CalibrationData {
}
