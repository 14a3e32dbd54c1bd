package app.wahoo.listeners;

/**
 * A trainer's calibration read-back (ReadCalibrationResponse).
 */
public interface CalibrationResult {
}
