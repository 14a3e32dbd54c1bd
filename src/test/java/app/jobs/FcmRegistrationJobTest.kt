/*
 * Checks push registration end to end. With a user logged in and the Play services package
 * present, opening the home activity registers the Firebase token. A later token delivered to
 * FCMMessageService registers again. Progress is observed through the GCM_REG_ID preference. The
 * server's push_registrations list must then hold both tokens in order, each tied to the user,
 * with GCM_USER_ID set to the user's id.
 */
package app.jobs

import android.content.pm.PackageInfo
import api.PasswordLoginRequest
import app.api.ServerRule
import app.resources2.AppUtils
import com.evdetor.mobile.activity.RWGPSDashActivity
import com.evdetor.mobile.receivers.FCMMessageService
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J86: the home screen registers the FCM token with the server for the signed-in user; a new token registers again. */
@RunWith(RobolectricTestRunner::class)
class FcmRegistrationJobTest {
    @get:Rule val rule = ServerRule()

    @Test
    fun tokenIsPostedToGcmConnect() {
        val store = rule.server.store()
        val ann = store.signUp("ann@example.org", "secret12", "Ann")
        PasswordLoginRequest("ann@example.org", "secret12").doWork()
        // A phone has the Play services app; the stand-in looks for its package.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })

        Robolectric.buildActivity(RWGPSDashActivity::class.java).setup()
        val first = FirebaseMessaging.getInstance().token.result
        // Runs the main looper until the stored registration id equals the first token.
        rule.waitUntil { registeredToken() == first }

        // Calls onNewToken directly, as the messaging service is called on a token refresh.
        Robolectric.setupService(FCMMessageService::class.java).onNewToken("token-2")
        rule.waitUntil { registeredToken() == "token-2" }

        val registrations = store.list("push_registrations")
        assertEquals(listOf(first, "token-2"), registrations.map { it.get("token").asString })
        assertEquals(listOf(ann.id, ann.id), registrations.map { it.get("user_id").asLong })
        assertEquals(ann.id.toString(), AppUtils.readStringPrefApp("com.evdetor.mobile.settings.GCM_USER_ID", ""))
    }

    /**
     * The empty default matches no token until a registration stores one.
     */
    private fun registeredToken() = AppUtils.readStringPrefApp("com.evdetor.mobile.settings.GCM_REG_ID", "")
}
