package antsupport;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether the apps ANT needs are installed: the ANT Radio Service and the ANT+ Plugins Service.
 */
public final class AntSupport {

    private AntSupport() {
    }

    public static boolean hasAntService(Context context) {
        return isInstalled(context, "com.dsi.ant.service.socket");
    }

    public static boolean hasAntPlugin(Context context) {
        return isInstalled(context, "com.dsi.ant.plugins.antplus");
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
