/*
 * Hands a sensor connection over to a companion utility app. It disconnects the sensor, picks the
 * app's package by product type, and starts that app with the connection parameters. When the app
 * is not installed, it opens the app's Google Play listing instead. The returned enum tells the
 * caller which of the two happened.
 */
package com.ralrevio.connector.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ralrevio.connector.conn.connections.params.ProductType;

import logging.Logger2;
import sensor.SensorConnection;

/**
 * Opens the Wahoo Utility app, or its Google Play page if it is not installed.
 */
public class WahooUtilityLauncher {
    private static final Logger2 log = new Logger2("WahooUtilityLauncher");

    public enum WahooUtilityLaunchResult {
        GOOGLE_PLAY_OPENED,
        WAHOO_UTILITY_OPENED,
    }

    public static final WahooUtilityLaunchResult launch(Context context, SensorConnection sensorConnection) {
        log.i("launch", sensorConnection);

        // Disconnects first, on both the app path and the store-page path.
        sensorConnection.disconnect();

        final ProductType productType = sensorConnection.getProductType();

        String packageName, marketUrl;

        // The two product types in the first case use a different utility package; every other
        // type uses the default one.
        switch (productType) {
            case MAGELLAN_ECHO:
            case MAGELLAN_BOISE:
                packageName = "com.magellangps.echoutility";
                marketUrl = "https://play.google.com/store/apps/details?id=com.magellangps.echoutility";
                break;
            default:
                packageName = "com.ralrevio.utility";
                marketUrl = "https://play.google.com/store/apps/details?id=com.ralrevio.utility";
                break;
        }

        final PackageManager pm = context.getPackageManager();

        try {
            Intent intent = pm.getLaunchIntentForPackage(packageName);

            // getLaunchIntentForPackage returns null when the package is absent, so a null intent
            // is routed into the same catch as a lookup failure.
            if (intent != null) {
                intent.addCategory(Intent.CATEGORY_LAUNCHER);

                // The launched app receives the connection parameters as JSON under the key
                // connectionParams.
                intent.putExtra("connectionParams", sensorConnection.getParams().toJson());
                context.startActivity(intent);

                log.i("launch Wahoo utility installed. Opening");
                return WahooUtilityLaunchResult.WAHOO_UTILITY_OPENED;
            } else {
                // Not installed: open the Google Play page instead
                throw new PackageManager.NameNotFoundException();
            }
        } catch (PackageManager.NameNotFoundException e) {
            log.i("launch Wahoo utility not installed. Go to Google Play");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(marketUrl));
            context.startActivity(intent);
            return WahooUtilityLaunchResult.GOOGLE_PLAY_OPENED;
        }
    }
}
