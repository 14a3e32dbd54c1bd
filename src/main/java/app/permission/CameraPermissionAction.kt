/*
 * Requests the camera permission as a PermissionRequestAction.
 */
package app.permission

import android.Manifest

import actionhost.ActionHost

/**
 * Camera PermissionRequestAction
 */

class CameraPermissionAction(host: ActionHost, private val requestCode: Int) :
        PermissionRequestAction(host) {
    override val messageRes: Int get() = requestCode
    override val permissions: Set<String> get() = Companion.permissions

    /**
     * The companion implements PermissionRequirement, so callers can check camera access without
     * creating an action.
     */
    companion object : PermissionRequirement {
        override val permissions = setOf(Manifest.permission.CAMERA)
    }
}
