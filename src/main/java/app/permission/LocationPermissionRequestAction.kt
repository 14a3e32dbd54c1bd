/*
 * Requests fine location permission and then system location services, returning ActiveJobs only
 * when both are available. perform() asks through the inherited getPermissions(); with insist set,
 * a second refusal sends the user to this app's settings page via showSettingsDialog. Location
 * services are then checked the same way. The companion exposes the same checks without an action
 * instance.
 */
package app.permission

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import androidx.core.location.LocationManagerCompat

import com.evdetor.mobile.actions.Action
import com.evdetor.mobile.dialog_fragment.NotifyingDialogFragment
import com.evdetor.mobile.dialog_fragment.SimpleAlertDialogFragment

import actionhost.ActionHost
import app.main.RWAppHelper
import logging.Logger2
import nl.snp.mobile.R
import app.resources2.AppUtils

/**
 * Location PermissionRequestAction
 */

class LocationPermissionRequestAction(
        host: ActionHost,
        private val requestCode: Int,
        private val insist: Boolean = false
) : PermissionRequestAction(host) {
    override val messageRes: Int get() = requestCode
    override val permissions: Set<String> get() = Companion.permissions

    // Explains why the settings are needed, then opens the given settings screen unless the user
    // declines
    private suspend fun showSettingsDialog(titleRes: Int, intent: Intent) {
        val result = showDialog(SimpleAlertDialogFragment.FACTORY.newFromResources(titleRes, messageRes, android.R.string.ok, R.string.no_thanks))
        if (result.dismissClick != NotifyingDialogFragment.DismissClick.Negative) startActivity(intent)
    }

    override suspend fun perform(): Action.HandleResult {
        if (!isAllGranted) {
            val granted = getPermissions()
            if (!granted && insist) {
                // Check if Permission is now denied hard. If so, it will not ask again, so we have
                // to ask the user in the settings
                if (!getPermissions()) {
                    Logger2.debug("perform: hard deny with insist")

                    val intent = AppUtils.newActionIntent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    // The package URI opens the details page for this app rather than a general
                    // settings list.
                    intent.data = Uri.fromParts("package", RWAppHelper.instance.packageName, null)

                    showSettingsDialog(R.string.permission_needed, intent)

                    // Checked again because the user may have granted it in settings; if so, the
                    // flow continues to the location check.
                    if (!isAllGranted)
                        return Action.HandleResult.StartJobs(this)
                }
            } else if (!granted) {
                return Action.HandleResult.StartJobs(this)
            }
        }

        if (!isLocationEnabled) {
            Logger2.debug("perform: location not enabled")

            val intent = AppUtils.newActionIntent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            showSettingsDialog(R.string.enable_location_services, intent)
        }

        // Both are read again because the dialogs may have changed them; for example, granted with
        // location still off gives StartJobs.
        return if (isAllGranted && isLocationEnabled)
            Action.HandleResult.ActiveJobs(this)
        else
            Action.HandleResult.StartJobs(this)
    }

    companion object : PermissionRequirement {
        override val permissions = setOf(Manifest.permission.ACCESS_FINE_LOCATION)
        val isReady get() = isAllGranted && isLocationEnabled

        val isLocationEnabled: Boolean get() {
            var locationOn = false

            // Any Throwable, including a failed cast of the system service, is logged and reported
            // as location off.
            try {
                locationOn = LocationManagerCompat.isLocationEnabled(
                        RWAppHelper.instance.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                )
            } catch (e: Throwable) {
                Logger2.error(e, "isLocationEnabled")
            }

            return locationOn
        }
    }
}
