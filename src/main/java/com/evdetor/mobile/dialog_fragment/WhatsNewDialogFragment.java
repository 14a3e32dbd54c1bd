/*
 * Shows release notes for versions newer than the last one seen, once per version change. It
 * compares the stored version code with the installed one and saves the installed one. On an
 * upgrade, but not on a first run, it parses a JSON list of changes from a raw resource, sorts it
 * newest first and joins the newer entries into one alert.
 */
package com.evdetor.mobile.dialog_fragment;

import android.content.pm.PackageManager;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.annotation.KeepName;
import com.google.gson.reflect.TypeToken;
import com.evdetor.mobile.lib.model.api.RWGson;

import app.resources2.AppUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.List;

import nl.snp.mobile.R;

public class WhatsNewDialogFragment {


	/**
	 * KeepName keeps field names through code shrinking, which Gson needs to match the JSON keys
	 * to these fields.
	 */
	@KeepName
	private static class ChangeItem implements Comparable<ChangeItem> {

		@KeepName
		public int version;
		@KeepName
		public String versionString;
		@KeepName
		public String changes;

		@Override
		public int compareTo(ChangeItem compareTo) {
			// The arguments are swapped so that sorting puts the highest version first.
			return Integer.compare(compareTo.version, version);
		}
	}

	public static void showIfUpdated(FragmentActivity activity) {

		int lastKnownVersion = AppUtils.readIntPref(activity, "com.evdetor.mobile.settings.LAST_VERSION_NEW", 0);
		int currentVersion = 0;
		try {
			// If the lookup fails, currentVersion stays 0.
			currentVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (lastKnownVersion == currentVersion) {
			// we are up to date
		} else {
			// Remember this version so the changes are only shown once
			AppUtils.writeIntPref(activity, "com.evdetor.mobile.settings.LAST_VERSION_NEW", currentVersion);

			// A stored 0 means no earlier version was recorded, so nothing is shown.
			if (lastKnownVersion == 0) {
				// This is a first install, possibly upgrade
			} else {
				// We have new changes, show a dialog
				InputStream stream = activity.getResources().openRawResource(R.raw.changes);
				List<ChangeItem> strings = RWGson.getGson()
						.fromJson(new InputStreamReader(stream), new TypeToken<List<ChangeItem>>() {}.getType());
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// overIndex ends at the first entry not newer than lastKnownVersion, and only
				// entries before it are listed. With versions 30, 20 and 10 and last version 20,
				// overIndex is 1 and only 30 is shown; if every entry is newer, all are shown.
				int overIndex = strings.size();
				Collections.sort(strings);
				if (lastKnownVersion > 0) {
					for (int i = 0; i < strings.size(); i++) {
						if (strings.get(i).version <= lastKnownVersion) {
							overIndex = i;
							break;
						}
					}
				} else overIndex = strings.size();
				StringBuilder message = new StringBuilder();
				if (overIndex > -1) {
					for (int i = 0; i < overIndex; i++) {
						message.append(strings.get(i).versionString)
								.append("\n")
								.append(strings.get(i).changes)
								.append("\n\n");
					}
				}
				// No alert is shown when no entry is newer.
				if (message.length() > 0) {
					SimpleAlertDialogFragment
							.newFromStrings("Whats New", message.toString(), "OK")
							.show(activity.getSupportFragmentManager(), "WhatsNew");
				}
			}
		}
	}
}
