/*
 * Callbacks for listing, finding, selecting, downloading, deleting and closing recorded
 * activities, plus download enable and state changes. Activities arrive as ValueSource objects, so
 * through this type a receiver can read only their timestamp. Outcomes arrive as success flags or
 * ActivityDownloadResult values, and progress as integer percentages.
 */
package app.wahoo.listeners;

import com.ralrevio.connector.capabilities.ActivityDownload.ActivityCloseReason;
import com.ralrevio.connector.capabilities.ActivityDownload.ActivityDownloadResult;
import com.ralrevio.connector.capabilities.ActivityDownload.ActivitySaveState;

import app.units.Timestamp;
import com.ralrevio.connector.packets.txcp.ActivityData;

import java.util.Collection;

public interface ActivityDownloadListener {

	void onDownloadEnabled(boolean enabled);
	void onDownloadStateChanged(boolean suceess);
	void onDownloadFinished(ActivityDownloadResult result);
	void onActivityFound(ValueSource activity);
	void onActivityDeleted(boolean success, ValueSource activity);
	void onActivitiesListed(Collection<ValueSource> activities);
	void onActivityDownloaded(ValueSource activity, ActivityDownloadResult result);
	void onActivitySelected(boolean success, ValueSource activity);
	void onActivityDataReceived(ValueSource activity, ActivityData data);
	void onActivityClosed(Timestamp ts, ActivityCloseReason closeReason, ActivitySaveState saveState);
	void onActivityProgress(ValueSource activity, int percentDownloaded, int timeRemaining);
	void onDownloadProgress(int percentDownloaded);
}
