/*
 * Registers the device's Firebase messaging token with the server for the logged-in user. register
 * checks Play services, the current account and the token. It then compares the user and token
 * with the pair stored in app preferences after the last successful registration. Only when either
 * differs does it enqueue a request carrying the token and the device config parameters. The
 * success callback stores the new pair, so a failed request keeps the old one and a later call
 * tries again.
 */
package app.jobs

import app.jobs.net.ParamsRequest
import logging.Logger2
import app.main.RWAppHelper
import app.resources2.AppUtils
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.messaging.FirebaseMessaging
import com.evdetor.mobile.core.async.jobs.RWAsyncJob
import com.evdetor.mobile.lib.model.Account
import java.io.IOException

/**
 * The constructor is private, so requests are only made through register.
 */
class FcmRegistrationJob private constructor(token: String) : ParamsRequest() {
    init {
        addParam("token", token)
        addDeviceConfigParams()
    }

    override fun getPath(): String = "/gcm_connect.json"

    companion object FcmRegistrar {
        fun register(explicitToken: String? = null) {
            val appContext = RWAppHelper.instance
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext) != ConnectionResult.SUCCESS)
                return

            // Blank stored values become null, so before the first success the stored pair never
            // matches and registration always goes ahead.
            val currentRegisteredUser = AppUtils.readStringPrefApp("com.evdetor.mobile.settings.GCM_USER_ID", "").takeUnless { it.isNullOrBlank() }
            val currentRegisteredId = AppUtils.readStringPrefApp("com.evdetor.mobile.settings.GCM_REG_ID", "").takeUnless { it.isNullOrBlank() }

            // An id of "-1" counts as no user; with no user or a blank auth token, nothing is
            // sent.
            val currentUserId = Account.get().id.takeUnless { it == "-1" }
            if (currentUserId == null || Account.get().authToken.isBlank()) {
                Logger2.info("No current user or auth token, bailing")
                return
            }

            // A given token skips the Firebase lookup. A failed or unfinished lookup is logged and
            // treated as no token.
            val currentId = explicitToken ?: try {
                FirebaseMessaging.getInstance().token.result
            } catch (e: IOException) {
                Logger2.error(e, "FCM token lookup failed")
                null
            } catch (e: RuntimeException) {
                Logger2.error(e, "FCM token lookup failed")
                null
            }

            if (null == currentId) {
                Logger2.info("No current FCM id, bailing")
                return
            }

            // Both must match: a new user with the same token, or a new token for the same user,
            // registers again.
            if (currentUserId == currentRegisteredUser && currentId == currentRegisteredId) {
                Logger2.info("FCM already registered with user $currentUserId, id '$currentId'")
                return
            }

            Logger2.info("Registering FCM for user $currentUserId, id '$currentId'")
            FcmRegistrationJob(currentId)
                    .setSuccessCallback { job -> storeRegistration(currentId, currentUserId, job) }
                    .setErrorCallback { job -> logFailure(job) }
                    .enqueue()
        }

        /**
         * regId and userId are the values captured when the request was enqueued, not read again
         * from the account.
         */
        private fun storeRegistration(regId: String, userId: String, job: RWAsyncJob) {
            Logger2.info("FCM Registration succeeded")
            AppUtils.writeStringPrefApp("com.evdetor.mobile.settings.GCM_REG_ID", regId)
            AppUtils.writeStringPrefApp("com.evdetor.mobile.settings.GCM_USER_ID", userId)
        }

        private fun logFailure(job: RWAsyncJob) {
            Logger2.info("FCM Registration failed: ${job.error}")
        }
    }
}
