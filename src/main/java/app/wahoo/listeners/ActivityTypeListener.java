/*
 * Callbacks for an activity type stopping, starting or being detected; detection also passes
 * CalibrationData.
 */
package app.wahoo.listeners;

import com.ralrevio.connector.capabilities.ActivityType;

public interface ActivityTypeListener {
	void onActivityTypeStopped(boolean switched, ActivityType activityType);
	void onActivityTypeStarted(boolean switched, ActivityType activityType);
	void onActivityTypeDetected(boolean switched, ActivityType activityType, CalibrationData calibrationData);
}
