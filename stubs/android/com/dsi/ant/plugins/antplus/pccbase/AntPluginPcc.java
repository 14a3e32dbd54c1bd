// Stand-in for the ANT+ Android plugin library (com.dsi.ant.plugins.antplus, not served here): only the members the app calls.
package com.dsi.ant.plugins.antplus.pccbase;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

/**
 * Base of the plugin client classes. Access to a sensor goes through the ANT+ Plugins Service
 * app, which is not installed here: every access request answers DEPENDENCY_NOT_INSTALLED with
 * no client, on the main thread, as the library does when the service is missing.
 */
public abstract class AntPluginPcc {

    public interface IPluginAccessResultReceiver<T extends AntPluginPcc> {
        void onResultReceived(T result, RequestAccessResult resultCode, DeviceState initialDeviceState);
    }

    public interface IDeviceStateChangeReceiver {
        void onDeviceStateChange(DeviceState newDeviceState);
    }

    private boolean released;

    /** Version code of the installed ANT+ Plugins Service, or -1 when it is not installed. */
    public static int getInstalledPluginsVersionNumber(Context context) {
        try {
            return context.getPackageManager().getPackageInfo("com.dsi.ant.plugins.antplus", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /** Gives the device back to the plugin service; no more events arrive. */
    public void releaseAccess() {
        released = true;
    }

    protected static <T extends AntPluginPcc> void requestAccessUnavailable(
            final IPluginAccessResultReceiver<T> resultReceiver, final IDeviceStateChangeReceiver stateReceiver) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                resultReceiver.onResultReceived(null, RequestAccessResult.DEPENDENCY_NOT_INSTALLED, DeviceState.DEAD);
            }
        });
    }
}
