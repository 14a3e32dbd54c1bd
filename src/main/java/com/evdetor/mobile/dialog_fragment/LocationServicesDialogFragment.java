/*
 * Builds a prompt asking the user to turn on location services, but only on Android M and later
 * when the location mode reads off; otherwise it returns null. Two helpers start activities for
 * the help page and for the system location settings.
 */
package com.evdetor.mobile.dialog_fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import app.resources2.AppUtils;

import nl.snp.mobile.R;

public class LocationServicesDialogFragment extends SimpleAlertDialogFragment {
    private static String LOCATION_HELP_URL = "http://cycling.example/help/location-services-android";

    public static SimpleAlertDialogFragment create(Context context, int message, String listener) {
        boolean enabled;

        // Before M the check is skipped and location counts as on, so no prompt is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Starts as off, so if the setting is missing the location counts as disabled and the
            // prompt is shown.
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;

            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            enabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            enabled = true;
        }

        // The prompt has OK, cancel and learn-more buttons, and the listener tag is attached with
        // withListener.
        return enabled ? null : newFromResources(
                R.string.enable_location_services,
                message,
                android.R.string.ok,
                android.R.string.cancel,
                R.string.learn_more
        ).withListener(listener);
    }

    public static void openLocationHelp(Context context) {
        context.startActivity(AppUtils.newUriViewIntent(Uri.parse(LOCATION_HELP_URL)));
    }

    public static void openLocationSettings(Context context) {
        context.startActivity(AppUtils.newActionIntent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
