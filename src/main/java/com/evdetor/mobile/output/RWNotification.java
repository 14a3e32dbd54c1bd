/*
 * Registers one Android notification channel for each Channels entry. The channel's display name,
 * importance and badge setting come from parallel arrays indexed by the entry's ordinal. Sync,
 * logging and ride are low importance without badges, and notifications is high importance with a
 * badge.
 */
package com.evdetor.mobile.output;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import nl.snp.mobile.R;

public class RWNotification {
	public enum Channels {
		Sync("sync"),
		Logging("logging"),
		Ride("ride"),
		Notifications("notifications");

		public String id;
		Channels(String id) {
			this.id = id;
		}
	};

	/**
	 * These three arrays must match the Channels enum in order and length, or a channel gets the
	 * wrong settings or the lookup throws.
	 */
	private static int[] channelNames = new int[] {
			R.string.chan_sync,
			R.string.chan_logging,
			R.string.chan_ride,
			R.string.chan_notify
	};

	private static int[] channelImportance = new int[] {
		NotificationManager.IMPORTANCE_LOW,
		NotificationManager.IMPORTANCE_LOW,
		NotificationManager.IMPORTANCE_LOW,
		NotificationManager.IMPORTANCE_HIGH
	};

	private static boolean[] channelBadges = new boolean[] {
        false, false, false, true
    };

	/**
	 * NotificationChannel exists only from API 26, so callers must check the platform version
	 * first. If the system returns no NotificationManager, nothing is registered.
	 */
	@TargetApi( Build.VERSION_CODES.O )
  public static void createChannels(Context c) {
		List<NotificationChannel> channels = new ArrayList<>(Channels.values().length);
		for(Channels chan : Channels.values()) {
			NotificationChannel realChan = new NotificationChannel(chan.id, c.getString(channelNames[chan.ordinal()]), channelImportance[chan.ordinal()]);
			realChan.setShowBadge(channelBadges[chan.ordinal()]);
			channels.add(realChan);
		}

		NotificationManager mgr = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		if(mgr != null)
			mgr.createNotificationChannels(channels);
	}
}
