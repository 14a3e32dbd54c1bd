/*
 * Logged-out screen that hosts LoggedOutFragment and handles view links for email finalization and
 * password reset. It returns home once an account exists. The companion builds the logout intent
 * from a class name and URI kept in string resources. dataSync is registered in onResume and
 * unregistered in onPause. A successful finalize request leads to an auth token request. Handled
 * link intents are swapped for a package intent, so repeated resume and pause calls skip them.
 */
package com.evdetor.mobile.activity.auth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.api.AuthTokenRequest
import app.api.FacebookEmailFinalizeRequest
import app.login.LoggedOutFragment
import app.resources2.AppUtils
import app.track.ExtraKeys
import app.main.RWAppHelper
import com.facebook.FacebookSdk
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.activity.BaseHomeActivity
import com.evdetor.mobile.activity.RWAppCompatActivity
import com.evdetor.mobile.activity.ResetPasswordActivity
import com.evdetor.mobile.core.async.AsyncRequestHandler
import com.evdetor.mobile.lib.model.Account
import nl.snp.mobile.R

class LoggedOutActivity : RWAppCompatActivity() {
    companion object {
        /**
         * loadClass throws ClassNotFoundException when the named class is absent; launchLogout
         * swallows it, while other callers receive it.
         */
        fun getLogoutIntent(forceAction: Boolean = false): Intent =
            with(RWAppHelper.instance) {
                AppUtils.newActivityIntent(
                    classLoader.loadClass(getString(R.string.loggedOutClass))
                ).putExtra(ExtraKeys.FORCE_ACTION, forceAction)
                    .setData(Uri.parse(getString(R.string.loggedOutUri)))
            }

        fun launchLogout(activity: Activity, forceAction: Boolean = false) {
            try {
                activity.startActivity(getLogoutIntent(forceAction))
            } catch (e: ClassNotFoundException) {
                // the configured logged-out activity class is not available
            }
        }
    }

    private val dataSync = object : AsyncRequestHandler() {
        // On success the returned token feeds an AuthTokenRequest sent through the same handler.
        fun onRequestOk(request: FacebookEmailFinalizeRequest) {
            RWApp.getApp().getAnalytics().logEvent("email_attach", null)
            doRequest(AuthTokenRequest(request.authToken))
        }

        // Failure only hides the progress shown when the request started.
        fun onRequestError(request: FacebookEmailFinalizeRequest?) {
            hideProgress()
        }
    }

    /**
     * Called from onNewIntent, onResume and onPause; a handled intent is replaced so it is not
     * handled again.
     */
    private fun handleIntent(intent: Intent) {
        if (Intent.ACTION_VIEW == intent.action) {
            // The first path segment picks the action; any other segment leaves the intent
            // unchanged.
            when (intent.data!!.pathSegments[0]) {
                "fb_email_finalize" -> {
                    // Without a key query parameter nothing happens and the intent is kept.
                    intent.data!!.getQueryParameter("key")?.let { key ->
                        setIntent(AppUtils.newPackageIntent())
                        supportFragmentManager.findFragmentByTag("EmailAttachDialog")?.let {
                            (it as DialogFragment).dismiss()
                        }

                        showProgress()
                        dataSync.doRequest(FacebookEmailFinalizeRequest(key))
                    }
                }
                "reset_password" -> {
                    // The link data is copied so the reset screen receives the same parameters.
                    val resetIntent = AppUtils.newActivityIntent(ResetPasswordActivity::class.java).apply {
                        data = intent.data
                    }
                    setIntent(AppUtils.newPackageIntent())
                    // Code 16 makes a RESULT_OK from the reset screen reach returnToHome.
                    startActivityForResult(resetIntent, 16)
                }
            }
        }
    }

    fun returnToHome() {
        // callingActivity is null unless started for result; the comparison is then false.
        val fromOurPackage = (callingActivity?.packageName == packageName)

        // NEXT_INTENT is honoured only when the caller is in this package.
        val nextIntent = intent.getParcelableExtra<Intent>(ExtraKeys.NEXT_INTENT)?.takeIf { fromOurPackage }

        // With a next intent present it is started instead of the home screen.
        if (nextIntent != null) {
            startActivity(nextIntent)
        } else {
            AppUtils.newActivityIntent(BaseHomeActivity.getTargetClass()).also {
                // CLEAR_TOP reuses an existing home activity and drops the activities above it.
                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(it)
            }
        }

        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 16 is also the code AuthHostActivity.launch uses.
        if (requestCode == 16 && resultCode == Activity.RESULT_OK) {
            returnToHome()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The Facebook SDK is initialized before the layout and fragment are created.
        FacebookSdk.sdkInitialize(applicationContext)
        setContentView(R.layout.activity_simple_fragment_host)

        if (savedInstanceState == null) {
            val fragment = LoggedOutFragment()
            supportFragmentManager.beginTransaction()
                .add(R.id.v_fragment_content, fragment, LoggedOutFragment::class.java.name)
                .commit()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Storing the intent lets the later onPause and onResume calls see it.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onPause() {
        super.onPause()

        dataSync.unRegister(this)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()

        dataSync.register(LoggedOutActivity::class.java.name)
        handleIntent(intent)

        // Once an account exists, for example after the auth token request, the screen leaves at
        // once.
        if (Account.get().hasAccount) {
            returnToHome()
        }
    }
}
