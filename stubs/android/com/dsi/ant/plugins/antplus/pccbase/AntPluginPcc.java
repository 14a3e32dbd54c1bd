// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus, not served): the ANT radio
// and its plugin service are not here, so no device is ever reached.
// An access request therefore ends on the main thread with DEPENDENCY_NOT_INSTALLED and a DEAD device.
package com.dsi.ant.plugins.antplus.pccbase;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

public abstract class AntPluginPcc {
    /** The version code of the installed ANT+ plugins package, or -1 when it is not installed. */
    public static int getInstalledPluginsVersionNumber(Context context) {
        try {
            return context.getPackageManager().getPackageInfo("com.dsi.ant.plugins.antplus", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    protected static <T extends AntPluginPcc> void answerNoRadio(IPluginAccessResultReceiver<T> resultReceiver,
                                                                 IDeviceStateChangeReceiver stateReceiver) {
        new Handler(Looper.getMainLooper()).post(() -> {
            resultReceiver.onResultReceived(null, RequestAccessResult.DEPENDENCY_NOT_INSTALLED, DeviceState.DEAD);
            if (stateReceiver != null) stateReceiver.onDeviceStateChange(DeviceState.DEAD);
        });
    }

    public void releaseAccess() {}

    public interface IPluginAccessResultReceiver<T extends AntPluginPcc> {
        void onResultReceived(T result, RequestAccessResult resultCode, DeviceState initialDeviceState);
    }

    public interface IDeviceStateChangeReceiver {
        void onDeviceStateChange(DeviceState newDeviceState);
    }
}
