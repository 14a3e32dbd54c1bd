/*
 * Requests read access to external storage, plus media location access on Android Q and later,
 * through the shared permission flow in PermissionRequestAction. A caller may pass its own
 * explanation dialog to use in place of the default one.
 */
package app.permission

import actionhost.ActionHost
import android.os.Build
import com.evdetor.mobile.dialog_fragment.NotifyingDialogFragment
import nl.snp.mobile.R

class MediaPermissionAction(
    host: ActionHost,
    private val fragment: NotifyingDialogFragment? = null
): PermissionRequestAction(host) {
    override val messageRes = R.string.media_permission
    override val dialogFragment: NotifyingDialogFragment? get() = fragment
    override val permissions = MEDIA_PERMISSIONS
    /**
     * This is true exactly when a fragment was passed, and that makes the base class always show
     * that fragment before requesting.
     */
    override val isDialogSkipped = dialogFragment != null

    /**
     * The companion holds the same set as the instance, so the requirement can be checked without
     * creating an action.
     */
    companion object: PermissionRequirement {
        private val MEDIA_PERMISSIONS = listOfNotNull(
            "android.permission.READ_EXTERNAL_STORAGE",
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) "android.permission.ACCESS_MEDIA_LOCATION" else null
        ).toSet()

        override val permissions: Set<String> get() = MEDIA_PERMISSIONS
    }
}
