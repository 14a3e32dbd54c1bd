/*
 * Requests several runtime permissions at once and maps each permission name to whether it was
 * granted. getSynchronousResult answers without launching when the array is empty or every
 * permission is already held. Otherwise the caller launches the Intent from createIntent, and
 * parseResult pairs the returned names with their grant codes.
 */
package contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

class RequestMultiplePermissions : ActivityContract<Array<String>, Map<String, Boolean>>() {

    override fun getSynchronousResult(
        context: Context,
        input: Array<String>
    ): SynchronousResult<Map<String, Boolean>>? {
        if (input.isEmpty()) {
            return SynchronousResult(emptyMap())
        }

        if (input.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) {
            // Maps each requested name to true, e.g. [CAMERA] gives {CAMERA=true}.
            return SynchronousResult(input.associateBy({ it }, { true }))
        }

        // At least one permission is missing, so the request Intent has to be launched.
        return null
    }

    override fun createIntent(context: Context, input: Array<String>): Intent {
        return createIntent(input)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Map<String, Boolean> {
        // A cancelled or empty result yields an empty map, not a map of false values.
        if (resultCode != Activity.RESULT_OK) return emptyMap()
        if (intent == null) return emptyMap()
        val permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS")
        val grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS")
        if (grantResults == null || permissions == null) return emptyMap()
        val result = grantResults.map { it == PackageManager.PERMISSION_GRANTED }
        // For example, names [A, B] with codes [GRANTED, DENIED] give {A=true, B=false}; zip stops
        // at the shorter list.
        return permissions.filterNotNull().zip(result).toMap()
    }

    companion object {
        fun createIntent(input: Array<String>): Intent {
            return Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input)
        }
    }
}
