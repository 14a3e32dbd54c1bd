/*
 * Callbacks for a running calibration session: its start, per-step data with a result count and
 * three speeds, the result, and the saving, loading or resetting of RunCalibrationData.
 */
package app.wahoo.listeners;

import app.units.Speed;

import com.ralrevio.connector.capabilities.RunCalibration;

public interface RunCalibrationListener {

    void onCalibrationStarted();

    void onCalibrationData(final int resultCount, Speed speed0, Speed speed1, Speed speed2);

    void onCalibrationResult(final RunCalibration.Result result);

    void onCalibrationSaved(boolean safe, RunCalibrationData calibrationData);

    void onCalibrationLoaded(RunCalibrationData calibrationData);

    void onCalibrationReset(boolean success);

}
