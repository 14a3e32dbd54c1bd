/*
 * Base activity that the app's screens extend: it wires a shared ActionHost, a progress shade,
 * sharing through an overridable share intent, and logging out when a network handler reports an
 * unauthorized response. Each AsyncRequestHandler passed to registerDataSync gets one shared
 * unauthorized listener; onDestroy detaches them all. The activity's own handler is registered in
 * onResume and unregistered in onPause, and shows an offline dialog when a job is refused while
 * offline. Repeat calls to startActivityForResult are dropped until the screen resumes or gets a
 * new intent. Each resume also records the activity name, intent extras and URI as Crashlytics
 * keys.
 */
package com.evdetor.mobile.activity

import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.resources2.AppUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.core.async.AsyncRequestHandler
import com.evdetor.mobile.core.async.jobs.RWAsyncJob
import com.evdetor.mobile.dialog_fragment.NotifyingDialogFragment
import com.evdetor.mobile.dialog_fragment.NotifyingDialogFragmentDefaults
import com.evdetor.mobile.dialog_fragment.OfflineDialogFragment
import com.evdetor.mobile.fragments.ShareQrFragment
import com.evdetor.mobile.lib.jobs.net.GlobalNetworkErrorSignaller
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.util.observe
import com.evdetor.mobile.managers.ProgressShadeManager
import com.evdetor.mobile.view_models.GoogleAuthViewModel
import actionhost.ActionHost
import actionhost.ActivityDelegate
import logging.Logger2
import sync.JobStarter
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import app.main.RWAppHelper
import nl.snp.mobile.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

abstract class RWAppCompatActivity : AppCompatActivity(), NotifyingDialogFragment.Listener {
    companion object {
        /**
         * Marker that subclasses return from getShareIntent: shareContent compares it by identity,
         * shows no chooser for it and still returns true.
         */
        @JvmField protected var NO_SHARE_INTENT: Intent = AppUtils.newPackageIntent()
    }

    private val progressShadeManager  = ProgressShadeManager(lifecycle) {
        findViewById<View>(android.R.id.content).rootView
    }
    private val actionHostVm by viewModels<ActionHost>()
    /**
     * Every callback logs the "logout_401" analytics event, but logout runs only while the stored
     * auth token is non-empty, so a callback that arrives once the token is empty only logs.
     */
    private val unauthorizedListener: AsyncRequestHandler.UnauthorizedListener = object : AsyncRequestHandler.UnauthorizedListener {
        override fun onUnauthorized(job: RWAsyncJob?) {
            RWApp.getApp().getAnalytics().logEvent("logout_401", null)
            if (Account.get().authToken.length > 0) {
                logout()
            }
        }
    }
    /**
     * Every handler passed to registerDataSync, this activity's own handler included; onDestroy
     * removes their listener and empties the list.
     */
    private val dataSyncs = ArrayList<AsyncRequestHandler>()
    /**
     * When a job is refused because the device is offline, shows the dialog for that job under the
     * starter's tag; if newInstance returns null, nothing is shown.
     */
    private val dataSyncHandler = object : AsyncRequestHandler() {
        override fun onJobDeniedOffline(roe: JobStarter) {
            val dialog = OfflineDialogFragment.newInstance(roe.job)

            if (dialog != null) {
                dialog.show(supportFragmentManager, roe.tag)
            }
        }
    }
    private var launchPending = false

    /**
     * Property initializers and init blocks run in the order written, so this block must stay
     * below dataSyncs and unauthorizedListener, or it would use them before they are set.
     */
    init {
        registerDataSync(dataSyncHandler)
    }

    /** The tab of the app's navigation this screen belongs to (UsersTripsActivity sets it). */
    protected var activeTab = -1

    /** Brings what the app state shows up to date as the screen comes back (the menu reads the account). */
    protected fun refreshAppState() = invalidateOptionsMenu()

    /**
     * True in the INITIALIZED, CREATED and DESTROYED states, that is, whenever the lifecycle has
     * not reached STARTED.
     */
    protected fun isNotStarted(): Boolean {
        return !(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
    }

    fun getActionHost(): ActionHost {
        return actionHostVm
    }

    @Suppress("DEPRECATION")
    fun shareContent(): Boolean {
        val intent = getShareIntent(true)
        if (intent != null) {
            // Identity check, not equals: only the NO_SHARE_INTENT instance itself skips the
            // chooser.
            if (intent !== NO_SHARE_INTENT) {
                val chooser = Intent.createChooser(intent, resources.getText(R.string.share))
                startActivity(chooser)
            }
        }
        return if (intent == null) false else true
    }

    @Suppress("DEPRECATION")
    protected open fun getShareIntent(forShare: Boolean): Intent? {
        return null
    }

    fun showProgress() {
        progressShadeManager.showProgress()
    }

    @Suppress("MemberVisibilityCanBePrivate")
    open fun showProgress(tag: String) {
        progressShadeManager.showProgress(tag)
    }

    protected open fun showError(error: String) {
        progressShadeManager.showError(error)
    }

    @Suppress("MemberVisibilityCanBePrivate")
    open fun hideProgress(tag: String) {
        progressShadeManager.hideProgress(tag)
    }

    fun hideProgress() {
        progressShadeManager.hideProgress()
    }

    /**
     * Clears the account's auth, blanks the stored GCM registration id, signs out of Google and
     * Facebook, asks the Google auth view model for a silent sign-in, then refreshes the menu and
     * starts the home screen.
     */
    fun logout() {
        Account.clearAuth()
        AppUtils.writeStringPrefApp("com.evdetor.mobile.settings.GCM_REG_ID", "")
        GoogleSignIn.getClient(this, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut()
        ViewModelProvider(this).get(GoogleAuthViewModel::class.java).signInSilently()
        com.facebook.login.LoginManager.getInstance().logOut()
        invalidateOptionsMenu()
        BaseHomeActivity.start(this, true)
    }

    override fun applyOverrideConfiguration(overrideConfiguration: Configuration) {
        // Below API 25, the night-mode bits are removed from uiMode before the configuration is
        // applied.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            overrideConfiguration.uiMode = overrideConfiguration.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv();
        }
        super.applyOverrideConfiguration(overrideConfiguration)
    }

    protected fun enableHomeUp() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Handlers are not checked for duplicates: registering the same one twice adds it to the list
     * twice.
     */
    fun registerDataSync(dataSync: AsyncRequestHandler) {
        dataSyncs.add(dataSync)
        dataSync.setUnauthorizedListener(unauthorizedListener)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Gives the action host this activity, its fragment manager, the progress shade and the
        // activity result registry.
        getActionHost().attachDetails(ActivityDelegate(getActionHost(), null, this, supportFragmentManager, progressShadeManager, this, this, activityResultRegistry))
        lifecycleScope.launch(Dispatchers.Main) {
            // Short delay, then use the content view's first child (or the content view itself) as host view
            delay(1)
            val viewGroup = findViewById<ViewGroup>(android.R.id.content)
            // If the content view is not found, the host view is set to null.
            getActionHost().setHostView(viewGroup?.let { it.getChildAt(0) ?: it })
        }

        RWAppHelper.instance.logIfNewDay("Activity onCreate")
        // The activity is the owner here, and every signal logs an error and restarts the home
        // screen.
        GlobalNetworkErrorSignaller.signals.observe(this) {
            Logger2.error("Got account pending deletion error, bailing to home screen")
            BaseHomeActivity.start(this, true)
        }
    }

    @Suppress("DEPRECATION")
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val intent = getShareIntent(false)
        var ret = super.onCreateOptionsMenu(menu)
        if (intent != null) {
            if (intent.hasExtra("ShareQRFragment.URI")) {
                menuInflater.inflate(R.menu.share_qr, menu)
                ret = true
            }
        }
        return ret
    }

    @Suppress("DEPRECATION")
    override fun onDestroy() {
        super.onDestroy()
        for (r in dataSyncs) {
            r.setUnauthorizedListener(null)
        }
        dataSyncs.clear()
    }

    @Suppress("DEPRECATION", "OverridingDeprecatedMember")
    override fun onNeutralClick(fragment: NotifyingDialogFragment) {
        NotifyingDialogFragmentDefaults.onDialogNeutral(this, fragment)
    }

    @Suppress("DEPRECATION")
    override fun onNegativeClick(fragment: NotifyingDialogFragment) {
        NotifyingDialogFragmentDefaults.onDialogNegative(this, fragment)
    }

    @Suppress("DEPRECATION")
    override fun onPositiveClick(fragment: NotifyingDialogFragment) {
        NotifyingDialogFragmentDefaults.onDialogResult(this, fragment)
    }

    override fun onDismissed(ndf: NotifyingDialogFragment)
    {
        getActionHost().dismissDialog(ndf)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new intent means the screen is in front again, so the launch guard is reset here as
        // well as in onResume.
        launchPending = false
    }

    @Suppress("DEPRECATION")
    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        // The first call sets launchPending and launches; later calls are ignored until onResume
        // or onNewIntent clear the flag.
        if (!launchPending) {
            launchPending = true
            super.startActivityForResult(intent, requestCode)
        }
    }

    @Suppress("DEPRECATION")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            android.R.id.home -> {
                // Up navigation finishes this activity instead of building a parent task.
                finish()
                true
            }
            R.id.share -> {
                shareContent()
            }
            R.id.share_qr -> {
                // Opens ShareQrFragment in a FragmentHostActivity with the share intent's extras
                // and a dark theme; the result is false if there is no share intent or it lacks
                // the QR key.
                val intent = getShareIntent(true)
                var ret = false
                if (intent != null) {
                    if (intent.extras!!.containsKey("ShareQRFragment.URI")) {
                        startActivity(FragmentHostActivity.createIntent(ShareQrFragment::class.java, intent.extras).putExtra("com.evdetor.mobile.activity.EXTRA_THEME", R.style.Theme_MatWithGps_Dark_NoActionBar))
                        ret = true
                    }
                }
                ret
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onPause() {
        // Unregisters before super.onPause, which pairs with the register call in onResume.
        dataSyncHandler.unRegister(this)
        super.onPause()
    }

    override fun onResume() {
        RWAppHelper.instance.logIfNewDay("Activity onResume")
        launchPending = false
        FirebaseCrashlytics.getInstance().setCustomKey("most_recent_activity", this.javaClass.simpleName)
        val extras = intent.extras
        // The counter also advances past null values, so numbers can skip: extras {a=1, b=null,
        // c=x} give key_0=a, val_0=1, key_2=c, val_2=x.
        if (extras != null && extras.size() > 0) {
            var i = 0
            for (s in extras.keySet()) {
                val `val` = extras[s]
                if (`val` != null) {
                    FirebaseCrashlytics.getInstance().setCustomKey("most_recent_key_$i", s!!)
                    FirebaseCrashlytics.getInstance().setCustomKey("most_recent_val_$i", `val`.toString())
                }
                i++
            }
        }
        if (intent.data != null) {
            FirebaseCrashlytics.getInstance().setCustomKey("most_recent_uri", intent.dataString!!)
        }

        dataSyncHandler.register("com.evdetor.mobile.activity.HelpfulAppCompatActivity.DataSync")
        if ( ( intent != null) && ( intent.data != null) ) {
            // A URI query such as app_title=Trips replaces the screen title with "Trips"; without
            // that parameter the title stays as it was.
            val appTitle = intent.data!!.getQueryParameter("app_title")
            if (appTitle != null) {
                title = appTitle
            }
        }
        super.onResume()
    }
}
