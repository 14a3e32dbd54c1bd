package app.permission

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import app.AppHelper

interface PermissionRequirement {
    val permissions: Set<String>

    val isAllGranted: Boolean
        get() = permissions.all {
            ContextCompat.checkSelfPermission(AppHelper.context, it) == PackageManager.PERMISSION_GRANTED
        }
}
