package com.ralrevio.connector.util.ant;

import android.content.Context;
import android.content.pm.PackageManager;

import antsupport.AntSupport;

import com.dsi.ant.AntService;

import java.util.HashSet;
import java.util.Set;

import logging.Logger2;

public class ANTChecker {

    private static final Logger2 log = new Logger2("ANTChecker");

    public enum ANTStatus {
        SUPPORTED,                // ANT Services present and ready
        MISSING_SERVICES,        // ANT present but services missing or not ready
        NOT_SUPPORTED            // No Ant support whatsoever
    }

    public static ANTStatus getAntStatus(Context ctx) {

        // default to not supported
        ANTStatus result = ANTStatus.NOT_SUPPORTED;

        // Any exception from the checks below reports NOT_SUPPORTED.
        try {
            // check if the app & serv version is present
            boolean app = hasAntPlugin(ctx);
            boolean serv = hasAntService(ctx);

            // only if either app or serv is present do we need to check again ...
            if (app || serv) {
                boolean servReady = isAntServiceReady(ctx);
                boolean appReady = isZalreToPluginReady(ctx);

                result = (appReady && servReady) ? ANTStatus.SUPPORTED : ANTStatus.MISSING_SERVICES;
            }
        } catch (Exception e) {
            // swallow and report not supported
            result = ANTStatus.NOT_SUPPORTED;
        }

        return result;
    }

    /////// SERVICES SUPPORT ///////

    public static Set<AntStoreEntry> getUsbServices(Context ctx) {
        // Empty when the device has no USB host feature.
        Set<AntStoreEntry> ss = new HashSet<>();

        if (hasUsbHostFeature(ctx)) {
            ss.add(new AntStoreEntry("ANT USB Service", "com.dsi.ant.usbservice"));
        }

        return ss;
    }

    public static Set<AntStoreEntry> getAntServices(Context ctx) {
        Set<AntStoreEntry> ss = new HashSet<>();
        // over the socket service
        ss.add(new AntStoreEntry("ANT Service", "com.dsi.ant.service.socket"));
        // the app that sits on the service
        ss.add(new AntStoreEntry("ANT+ Service", "com.dsi.ant.plugins.antplus"));

        return ss;
    }

    public static boolean hasAntService(Context ctx) {
        return AntSupport.hasAntService(ctx);
    }

    public static boolean hasAntPlugin(Context ctx) {
        return AntSupport.hasAntPlugin(ctx);
    }

    public static boolean hasUsbHostFeature(Context ctx) {
        return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }

    public static boolean isZalreToPluginReady(Context ctx) {
        // Any result other than -1 counts as ready.
        int ready = com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc.getInstalledPluginsVersionNumber(ctx);

        return -1 != ready;
    }

    public static boolean isAntServiceReady(Context ctx) {
        // Any result other than 0 counts as ready.
        int ready = AntService.getServiceVersionCode(ctx);
        return 0 != ready;
    }

}
