/*
 * Read-only view of trainer speed and power as floats and cadence as an integer.
 */
package app.wahoo.listeners;

public interface TrainerData {

	float getSpeed();

	int getCadence();

	float getPower();
}
