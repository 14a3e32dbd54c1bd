/*
 * Restarts the logging service after this app is replaced by an upgrade, but only when the saved
 * recording flag shows a ride was being recorded, and passes the RECORDING state so that logging
 * resumes.
 */
package com.evdetor.mobile.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.resources2.AppUtils;
import app.storage.RecordingStateChecks;
import app.track.ExtraKeys;

import com.evdetor.mobile.service.RWLoggingService;

import nl.snp.mobile.R;

public class PackageReplacedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The data string holds the replaced package, so the contains check limits this to this
		// app's own package.
		if (intent.getDataString() != null &&
			intent.getDataString().contains(context.getString(R.string.packageName)) &&
			Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {

			if (AppUtils.getBooleanPref(context, "com.evdetor.mobile.settings.IS_RECORDING", false)) {
				// Must be an upgrade while recording.
				Intent service = AppUtils.newActivityIntent(RWLoggingService.class)
						.putExtra(ExtraKeys.EXTRA_STATE, RecordingStateChecks.RECORDING.getCode());
				context.startService(service);
			}
		}
	}
}
