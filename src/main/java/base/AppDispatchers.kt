package base

import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

/**
 * The app's Application base: the app scope, the offline-mode switch (RWAppHelper feeds it from the offline
 * preference) and the app and device facts that requests and logs report.
 */
open class AppDispatchers : Application() {

    private val appScope: CoroutineScope = MainScope()

    fun getAppScope() = appScope

    @Volatile
    private var offline = false

    @Volatile
    private var ready = false

    fun isOffline() = offline

    fun setOffline(offline: Boolean) {
        this.offline = offline
    }

    // Called after the offline preference was cleared.
    fun onGoOnline() = setOffline(false)

    // True from the first turn of the main loop after onCreate.
    fun isAppReady() = ready

    fun getAppPackageName(): String = packageName

    fun getVersionName(): String = packageManager.getPackageInfo(packageName, 0).versionName ?: ""

    @Suppress("DEPRECATION")
    fun getVersionCode(): Long = packageManager.getPackageInfo(packageName, 0).let {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode else it.versionCode.toLong()
    }

    fun getAndroidVersion(): String = Build.VERSION.RELEASE

    fun getDeviceManufacturer(): String = Build.MANUFACTURER

    fun getDeviceModel(): String = Build.MODEL

    fun isDebugBuild() = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    fun isRunningTests() = runCatching { Class.forName("androidx.test.espresso.Espresso") }.isSuccess

    // An intent for a URI that this app handles itself (AppUtils.newUriViewIntent and buildIntent).
    fun createIntent(uri: Uri, action: String): Intent = Intent(action, uri).setPackage(packageName)

    override fun onCreate() {
        super.onCreate()
        instance = this
        Handler(Looper.getMainLooper()).post { ready = true }
    }

    companion object {
        @JvmStatic
        lateinit var instance: AppDispatchers
            private set
    }
}
