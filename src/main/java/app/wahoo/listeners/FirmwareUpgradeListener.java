/*
 * Callbacks for firmware upgrade progress, the start of a stage, and the final result.
 */
package app.wahoo.listeners;

import com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult;

public interface FirmwareUpgradeListener {
	void onUpgradeProgress(int progress, boolean isUpgrading);
	void onUpgradeStarted(int stage, boolean isUpgrading);
	void onUpgradeFinished(FirmwareUpgradeResult result);
}
