/*
 * Hosts one fragment in a generic activity, picking it either from a fragment class name carried
 * in the intent extras or from a matched app URI in the intent data. onCreate applies an optional
 * theme, home-up button and title from extras. When a subclass requires an account and none
 * exists, it redirects to the logged-out screen and finishes. Only on a fresh start is the
 * fragment built and placed in the content container, tagged with its simple class name.
 * Subclasses adjust behaviour through the open hooks createFragment, initViews, shouldPassExtras
 * and requiresAccount.
 */
package com.evdetor.mobile.activity

import android.content.Context
import android.content.Intent
import android.content.UriMatcher
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import androidx.fragment.app.Fragment
import app.resources2.AppUtils
import app.track.ExtraKeys
import com.evdetor.mobile.activity.auth.LoggedOutActivity
import com.evdetor.mobile.fragments.StatsHistogramFragment
import com.evdetor.mobile.fragments.follows.FollowsFragment
import com.evdetor.mobile.lib.model.Account
import nl.snp.mobile.R

open class FragmentHostActivity : RWAppCompatActivity() {
    /**
     * Yields the intent data only for ACTION_VIEW intents, and null for any other action.
     */
    protected fun getViewUri(): Uri? = intent.takeIf {
        it.action == Intent.ACTION_VIEW
    }?.data

    protected open fun createFragment(): Fragment? {
        // A class-name extra takes precedence over the data URI, and every intent from
        // createIntent carries one. The args bundle from EXTRA_FRAG_ARGS becomes the fragment's
        // arguments.
        return if (intent.extras?.containsKey(EXTRA_FRAG_NAME) == true) {
            val fragName = intent.extras?.getString(EXTRA_FRAG_NAME)
            val frag = if(fragName != null) {
                supportFragmentManager.fragmentFactory.instantiate(classLoader, fragName)
            } else null
            frag?.setArguments(intent.extras?.getBundle(EXTRA_FRAG_ARGS))
            frag
        } else if(intent.data != null) {
            // A URI with authority "app" and path "/follows" or "/friends" yields a
            // FollowsFragment, and "/user_stats" yields a StatsHistogramFragment; anything else
            // matches NoMatch and gives null.
            when(uriMatcher.match(intent.data)) {
                UriMatch.StatsHistogram.ordinal -> StatsHistogramFragment()
                UriMatch.Follows.ordinal -> FollowsFragment()
                else -> null
            }
        } else null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so views inflated afterwards use it.
        if(intent.hasExtra(EXTRA_THEME))
            setTheme(intent.getIntExtra(EXTRA_THEME, R.style.Theme_MatWithGps))
        
        super.onCreate(savedInstanceState)
        enableHomeUp()

        initViews()

        if(intent.hasExtra(EXTRA_ACTIVITY_TITLE))
            title = intent.getStringExtra(EXTRA_ACTIVITY_TITLE)

        // The original intent is forwarded under EXTRA_INTENT to the logged-out screen, and the
        // activity finishes before any layout is set, even if that start throws.
        if(requiresAccount() && !Account.get().hasAccount) {
            try {
                startActivity(LoggedOutActivity.getLogoutIntent(false)
                    .putExtra(ExtraKeys.EXTRA_INTENT, intent))

            } catch (e: ClassNotFoundException) {}
            finish()
            return
        }

        setContentView(R.layout.activity_simple_fragment_host)
        // After recreation the fragment manager restores the earlier fragment, so creating another
        // here would stack a duplicate.
        if(savedInstanceState == null) {
            val fragment = createFragment()
            if(fragment != null) {
                // This replaces any arguments createFragment set with the whole extras bundle.
                if(shouldPassExtras()) {
                    fragment.setArguments(intent.extras)
                }
                val tag = fragment.javaClass.simpleName
                supportFragmentManager.beginTransaction().replace(R.id.v_fragment_content, fragment, tag).commit()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    protected open fun initViews() {}
    protected open fun shouldPassExtras(): Boolean = false
    protected open fun requiresAccount(): Boolean = false

    companion object {
        private const val EXTRA_FRAG_NAME = "com.evdetor.mobile.activity.EXTRA_FRAG_NAME"
        private const val EXTRA_FRAG_ARGS = "com.evdetor.mobile.activity.EXTRA_FRAG_ARGS"
        private const val EXTRA_THEME = "com.evdetor.mobile.activity.EXTRA_THEME"
        private const val EXTRA_ACTIVITY_TITLE = "com.evdetor.mobile.activity.EXTRA_ACTIVITY_TITLE"

        /**
         * Shared by all instances; unmatched URIs return the NoMatch ordinal.
         */
        private val uriMatcher = UriMatcher(UriMatch.NoMatch.ordinal).apply {
            addURI("app", "/user_stats", UriMatch.StatsHistogram.ordinal)
            UriMatch.Follows.let { fm ->
                addURI("app", "/follows", fm.ordinal)
                addURI("app", "/friends", fm.ordinal)
            }
        }

        fun createIntent(clazz: Class<*>, extras: Bundle?): Intent =
            AppUtils.newActivityIntent(FragmentHostActivity::class.java)
                .putExtra(EXTRA_FRAG_NAME, clazz.name)
                .putExtra(EXTRA_FRAG_ARGS, extras)
        /**
         * The title extra is applied to the activity title in onCreate.
         */
        fun start(c: Context, clazz: Class<*>, extras: Bundle?, title: String) {
            val i = createIntent(clazz, extras).putExtra(EXTRA_ACTIVITY_TITLE, title)
            c.startActivity(i)
        }

        private enum class UriMatch {
            NoMatch,
            StatsHistogram,
            Follows
        }
    }
}
