/*
 * Callbacks for activity type and state changes, each flagged with a deviceInitiated boolean.
 */
package app.wahoo.listeners;

import com.ralrevio.connector.capabilities.ActivityType;

public interface ActivityChangeListener {
	void onActivityTypeChanged(boolean deviceInitiated, ActivityType oldType, ActivityType newType);
	void onActivityStateChanged(boolean deviceInitiated, ActivityType activityType);
}
