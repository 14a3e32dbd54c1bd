/*
 * Holds the activity, fragment manager, progress manager and lifecycle objects that an ActionHost
 * works through. It also registers two result launchers as soon as it is built. Activity results
 * go to the host's activity result handler, and permission results go to its permission request
 * handler.
 */
package actionhost

import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.evdetor.mobile.activity.RWAppCompatActivity
import com.evdetor.mobile.managers.ProgressShadeManager

class ActivityDelegate(
    private val host: ActionHost,
    val key: String?,
    val activity: RWAppCompatActivity,
    val fragmentManager: FragmentManager,
    val progressManager: ProgressShadeManager,
    private val lifecycleOwner: LifecycleOwner,
    private val activityResultCaller: ActivityResultCaller,
    private val activityResultRegistry: ActivityResultRegistry,
) {
    /**
     * Names this host: the activity class, and the key when there is one.
     */
    fun getName(): String = listOfNotNull(activity.javaClass.name, key).joinToString(":")

    /**
     * This is read from the lifecycle owner on every access, not stored.
     */
    val lifecycle: Lifecycle
        get() = lifecycleOwner.lifecycle

    /**
     * The registry key joins "ActionHost", the activity class name, the key and the contract name.
     * A null key stays in the list and prints as "null", so two delegates with the same activity
     * class and key share one key string.
     */
    val startActivityLauncher = activityResultRegistry.register(
        listOf("ActionHost", activity.javaClass.name, key, "StartActivityForResult").joinToString(":"),
        StartActivityForResult()
    ) { host.getActivityResultHandler().onEvent(it) }

    /**
     * This launcher is registered through the caller rather than the registry, so the caller ties
     * it to its own lifecycle.
     */
    val permissionLauncher = activityResultCaller.registerForActivityResult(RequestMultiplePermissions()) { host.getPermissionRequestHandler().onEvent(it) }
}
