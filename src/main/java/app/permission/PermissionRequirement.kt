/*
 * Declares a permission set and reports whether the app context holds all of them; an empty set
 * counts as granted.
 */
package app.permission

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import app.main.RWAppHelper
interface PermissionRequirement {
    val permissions: Set<String>

    val isAllGranted: Boolean
        get() = permissions.all {
            ContextCompat.checkSelfPermission(RWAppHelper.instance, it) == PackageManager.PERMISSION_GRANTED
        }
}
