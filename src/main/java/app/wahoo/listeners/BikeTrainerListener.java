/*
 * Callbacks from a bike trainer for resistance, speed, grade, mode, brake, calibration and target
 * power, and for reset, pause, ready and stop events. Most carry a success flag. Speed and grade
 * arrive as integers, and live readings come through onTrainerData as a TrainerData.
 */
package app.wahoo.listeners;

import com.ralrevio.connector.capabilities.BikeTrainer.BikeTrainerMode;

public interface BikeTrainerListener {
	void onResistanceChanged(boolean success, AccelerometerResult result);
	void onTrainerSpeedChanged(boolean success, int speed);
	void onTrainerGradeChanged(boolean success, int grade);
	void onTrainerModeSet(boolean success, BikeTrainerMode mode);
	void onTrainerModeReported(boolean success, BikeTrainerMode mode);
	void onTrainerReset();
	void onTrainerBrakeChanged(boolean success);
	void onTrainerFault(boolean success);
	void onTrainerCalibrated(boolean success);
	void onTrainerData(TrainerData trainerData);
	void onTrainerStopped();
	void onTrainerPaused(boolean success);
	void onTrainerReady(boolean success);
	void onTrainerModeData(boolean success, DeviceInfoResult deviceInfo);
	void onTrainerConnected(boolean success);
	void onTargetPowerChanged(boolean success, CalibrationResult result);

}
