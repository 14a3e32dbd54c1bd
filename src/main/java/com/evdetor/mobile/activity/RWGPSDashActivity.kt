/*
 * Hosts the main dashboard, where a bottom radio group of tabs swaps the fragment in the content
 * container. The selected tab id is kept in the view model's badgeCount, which drives the toolbar
 * title, the settings and notifications icons, and whether back returns to home. onStart and
 * onNewIntent read a tab, and for the library a sub-tab, from the URI fragment, then strip it from
 * the intent. Library sub-tab selection and library syncing are both posted to the UI queue and
 * share the pendingLibraryTabs counter.
 */
package com.evdetor.mobile.activity

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.activity.OnBackPressedCallback
import androidx.activity.viewModels
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import app.main.RWAppHelper
import app.intro.IntroInfo
import app.intro.ShowIntroAction
import app.resources2.AppUtils
import app.ui.Padding
import app.ui.TapSequence
import app.ui.binding.ActivityNewDashBinding
import com.evdetor.mobile.actions.intro.IntroItem
import com.evdetor.mobile.activity.recording.RouteLoggingActivity
import com.evdetor.mobile.dialog_fragment.ServerChoiceDialogFragment
import com.evdetor.mobile.fragments.NotificationsFragment
import com.evdetor.mobile.fragments.lists.DrawerItemsFragment
import com.evdetor.mobile.fragments.searches.SearchesFragment
import com.evdetor.mobile.fragments.troutes.LibraryFragment
import com.evdetor.mobile.fragments.webview.HomeWebViewFragment
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.util.ArgbColor
import com.evdetor.mobile.lib.util.observe
import com.evdetor.mobile.lib.util.observeChannel
import com.evdetor.mobile.lib.util.toVisibility
import com.evdetor.mobile.model.NewDrawerItems
import com.evdetor.mobile.views.HilightView
import com.evdetor.mobile.views.RideInProgress
import kotlin.random.Random
import logging.Logger2
import nl.snp.mobile.R

class RWGPSDashActivity : BaseHomeActivity(), RadioGroup.OnCheckedChangeListener,
    RideInProgress.ActivityTitleHost {
    override val deleteAccountContainerId: Int = R.id.deletedAccountContainer

    /**
     * Called through RideInProgress.ActivityTitleHost to relabel the go_ride tab button.
     */
    override fun setRideButtonTitle(@StringRes titleRes: Int) {
        binding.goRide.text = resources.getText(titleRes)
    }

    override val containerId: Int = R.id.fragment_content
    /**
     * Inflated on first access with no locking, so it must only be touched from the main thread;
     * onCreate touches it first via setContentView.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivityNewDashBinding.inflate(layoutInflater) }
    private val viewModel by viewModels<RWGPSDashViewModel>()

    /**
     * Stays null until onCreateOptionsMenu runs, so updateToolbar can be called earlier and simply
     * skips the notifications item.
     */
    private var notificationsItem: MenuItem? = null
    private var notificationsActionView: View? = null

    // Tapping the tabs in this order opens the server chooser.
    private val tabSelectionState = TapSequence(
        listOf(
            R.id.more,
            R.id.explore,
            R.id.more,
            R.id.library,
            R.id.explore,
        )
    ) {
        // Shown only once the whole sequence has been tapped; every checked id goes through onTap
        // first, including -1 and go_ride.
        val dialog = ServerChoiceDialogFragment()
        dialog.show(supportFragmentManager, "ChooseServerDialog")
    }

    /**
     * Incremented when a library sub-tab selection is posted and decremented when it runs. While
     * it is above zero, scheduleLibrarySync's posted runnable returns early, so a sync cannot
     * overwrite the requested sub-tab.
     */
    private var pendingLibraryTabs = 0

    /**
     * Swaps in the tab's fragment and sets the orientation in one step; it runs on every tab
     * change and again on every resume, so each tab's orientation is reapplied.
     */
    private fun showTabFragment(tabId: Int) {
        // Only the explore tab is locked to portrait.
        var requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        when (tabId) {
            R.id.explore -> swapFragment(SearchesFragment::class.java, null, "SearchesFragment")
            // The tag includes the account id, so a different signed-in user gets a separate home
            // fragment rather than reusing the previous one.
            R.id.home -> swapFragment(
                HomeWebViewFragment::class.java,
                null,
                HomeWebViewFragment::class.java.name + "-user" + Account.get().id
            ).also { requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED }
            // A sync is posted after the swap so the library fragment can highlight whatever tab
            // it reports as current once it is in place.
            R.id.library -> swapFragment(LibraryFragment::class.java, null)
                .also {
                    scheduleLibrarySync()
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                }

            R.id.more -> {
                val args = Bundle(1).apply {
                    putParcelable("DrawerItemFragment.ItemsGenerator", NewDrawerItems())
                }
                swapFragment(DrawerItemsFragment::class.java, args).also {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                }
            }

            else -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        setRequestedOrientation(requestedOrientation)
    }

    /**
     * Replaces the activity's intent with the cleaned one from ShowIntroAction, so the intro
     * request is not seen again on a later onStart.
     */
    private fun handleIncomingIntent() {
        val result = ShowIntroAction.parseIntent(intent)
        intent = result.cleanedIntent

        // onStart clears viewModel.active right after calling this, so the first-visit checks run
        // only on the first start for this view model and never in the is_wl build.
        val firstVisit = viewModel.active && !resources.getBoolean(R.bool.is_wl)
        var showOverview = false
        if (firstVisit) {
            val overviewShown = AppUtils.getBooleanPref(
                "com.evdetor.mobile.settings.SHOWN_OVERVIEW", false
            )
            val exploreHighlightShown = AppUtils.getBooleanPref(
                "com.evdetor.mobile.settings.SHOWN_EXPLORE_HIGHLIGHT", false
            )
            // Users without an account get the full overview; account holders who have not seen
            // the explore highlight and have the ShowExplorePrompt lab get the single explore step
            // instead. Once SHOWN_OVERVIEW is set, neither is offered.
            if (!overviewShown) {
                if (!Account.get().hasAccount) {
                    showOverview = true
                } else if (!exploreHighlightShown && Account.get().labEnabled(Account.Labs.ShowExplorePrompt)) {
                    showExploreIntro()
                }
            }
        }

        if (result.startIntro || showOverview) {
            // Deferred until the activity is resumed, because the intro highlights views in the
            // bottom navigation.
            lifecycleScope.launchWhenResumed { showOverviewIntro() }
        }
    }

    // Derives a light color from the seed, used to mark a non-default server.
    private fun blendColor(color: Int, opacity: Float = 0.75f): Int {
        // Seeding with the color makes the result repeatable, so the same server string always
        // gives the same tint.
        val random = Random(color)
        val inverse = 1.0f - opacity
        // Each channel is nextFloat scaled into [opacity, 1). With the default 0.75 and a draw of
        // 0.4, the channel is 0.4 × 0.25 + 0.75 = 0.85.
        val (red, green, blue) = List(3) { random.nextFloat() * inverse + opacity }
        return ArgbColor.fromFloats(1.0f, red, green, blue).argb
    }

    /**
     * Posted so it runs after any tab switch already queued. The counter is raised before posting,
     * so a sync queued earlier sees it and skips.
     */
    private fun scheduleLibraryTab(target: LibraryFragment.Tabs) {
        Logger2.log("setLibraryTab: scheduling $target")
        pendingLibraryTabs++
        binding.goRide.post {
            val fragment = currentFragment
            // Does nothing if the library is not the current fragment when the runnable runs; the
            // counter is still lowered.
            if (fragment is LibraryFragment) {
                Logger2.log("setLibraryTab: selecting $target")
                fragment.highlightTab(target.ordinal)
            }

            pendingLibraryTabs--
        }
    }

    /**
     * Maps the intent URI's fragment to a bottom tab and an optional library sub-tab. For example,
     * "#rides" gives the library tab with RIDES, and "find" is treated like "explore". A missing
     * fragment or an unknown value returns without changing anything.
     */
    private fun setTabFromIntent() {
        val mapped = intent.data?.fragment?.let {
            when (it) {
                "offline" -> R.id.library to LibraryFragment.Tabs.OFFLINE
                "rides" -> R.id.library to LibraryFragment.Tabs.RIDES
                "routes" -> R.id.library to LibraryFragment.Tabs.ROUTES
                "pinned" -> R.id.library to LibraryFragment.Tabs.PINNED
                "library" -> R.id.library to null
                "more" -> R.id.more to null
                "home" -> R.id.home to null
                "explore" -> R.id.explore to null
                "find" -> R.id.explore to null
                else -> null
            }
        } ?: return

        // Only used to build a readable tab name for the log line.
        val id = mapped.first.takeIf { it > 0 }
        val tag = id?.let { resources.getResourceEntryName(it) }
        Logger2.log("setTabFromIntent: tab: $tag subTab: ${mapped.second}")
        // Posted so the radio check and its fragment swap happen after the current start or
        // new-intent handling finishes. Without a sub-tab, a plain sync is requested instead.
        binding.goRide.post {
            binding.bottomNavigation.check(mapped.first)
            mapped.second?.let { scheduleLibraryTab(it) } ?: scheduleLibrarySync()
        }

        // Removes the fragment so a later onStart with the same intent does not switch tabs again.
        intent.data = intent.data?.buildUpon()?.fragment(null)?.build()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)

        binding.bottomNavigation.setOnCheckedChangeListener(this)

        // Home is only forced on a fresh start; after recreation the radio group restores its own
        // checked button.
        if (savedInstanceState == null) {
            binding.bottomNavigation.check(R.id.home)
        }

        // Back is intercepted on every tab except home, where it falls through to the default
        // behavior.
        viewModel.badgeCount.observe(this) { value ->
            backPressCallback.isEnabled = value != R.id.home
        }

        // Tapping the already checked home button raises no checked change, so this listener
        // handles a re-tap by refreshing the home fragment.
        binding.home.setOnClickListener {
            val badgeCount = viewModel.badgeCount.value
            if (badgeCount == R.id.home) {
                refreshCurrentFragment()
            }
        }

        // If explore is showing, badgeCount is cleared first, so checking home is treated as a new
        // tab and swaps fragments instead of refreshing. The cached SearchesFragment is then
        // removed so the next visit to explore builds a new one.
        viewModel.refreshChannel.observeChannel(this) {
            Logger2.log("reloadExplore")
            if (currentFragment is SearchesFragment) {
                viewModel.badgeCount.value = null
                binding.bottomNavigation.check(R.id.home)
            }
            val fragment = supportFragmentManager.findFragmentByTag("SearchesFragment")
            if (fragment != null) {
                Logger2.log("reloadExplore: Removing existing explore fragment")
                supportFragmentManager.beginTransaction().remove(fragment).commit()
            }
        }

        onBackPressedDispatcher.addCallback(this, backPressCallback)

        // Hides the bottom navigation while the soft keyboard is visible, then hands the insets on
        // to the view's normal handling.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root.rootView) { v, insets ->
            val insetsVisible = insets.isVisible(WindowInsetsCompat.Type.ime())
            binding.bottomNavigation.visibility = if (insetsVisible) View.GONE else View.VISIBLE

            WindowInsetsCompat.toWindowInsetsCompat(v.onApplyWindowInsets(insets.toWindowInsets()), v)
        }

        // Run here for the title; it runs again once the options menu exists so the notifications
        // item can be updated too.
        updateToolbar()
    }

    private fun openRouteLogging() {
        RouteLoggingActivity.startRide(this@RWGPSDashActivity)
    }

    override fun onCheckedChanged(group: RadioGroup, @IdRes checkedId: Int) {
        tabSelectionState.onTap(checkedId)
        // -1 arrives when the group is cleared, and nothing is swapped for it.
        when (checkedId) {
            -1 -> Unit
            R.id.go_ride -> {
                // go_ride opens ride logging instead of a tab. The previously selected tab, or -1
                // if none, is checked again so go_ride does not stay selected.
                val badgeCount = viewModel.badgeCount.value ?: -1
                group.check(badgeCount)
                openRouteLogging()
            }
            else -> {
                // Selecting the tab already recorded in badgeCount refreshes it instead of
                // building a new fragment.
                if (checkedId == viewModel.badgeCount.value) {
                    refreshCurrentFragment()
                } else {
                    showTabFragment(checkedId)
                }

                viewModel.badgeCount.value = checkedId

                updateToolbar()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.activity_new_dash, menu)

        // The logout entry is dropped from the inflated menu on this screen.
        menu.removeItem(R.id.logout)

        notificationsItem = menu.findItem(R.id.m_notifications)
        notificationsActionView = notificationsItem?.actionView
        updateToolbar()

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's navigation icon, which updateToolbar shows only on home for account
            // holders, opens settings.
            android.R.id.home -> {
                startActivity(
                    AppUtils.newActivityIntent(
                        SettingsActivity::class.java
                    )
                )
                true
            }

            R.id.m_notifications -> {
                FragmentHostActivity.start(
                    this@RWGPSDashActivity,
                    NotificationsFragment::class.java,
                    null,
                    "Notifications"
                )
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onNewIntent(newIntent: Intent) {
        super.onNewIntent(newIntent)
        Logger2.log("onNewIntent: $newIntent")
        // Replaced before handling so the intro parsing and tab mapping read the new intent, not
        // the one the activity started with.
        this.intent = newIntent
        handleIncomingIntent()
        setTabFromIntent()
    }

    /**
     * The title is taken from the text of the radio button whose id is in badgeCount. The settings
     * icon and notifications item appear only on the home tab for a user with an account.
     */
    private fun updateToolbar() {
        val badgeCount = viewModel.badgeCount.value
        if (badgeCount != null) {
            val actionBar = supportActionBar
            actionBar?.setTitle(binding.bottomNavigation.findViewById<RadioButton?>(badgeCount)?.text)
        }
        if (!Account.get().hasAccount || viewModel.badgeCount.value != R.id.home) {
            binding.toolbar.navigationIcon = null
            notificationsItem?.isVisible = false
        } else {
            binding.toolbar.setNavigationIcon(R.drawable.ic_settings_black_24dp)
            notificationsItem?.isVisible = true
        }
    }

    private fun refreshHeader() {
        // Admins show the version header unless the preference was already set.
        if (Account.get().admin) {
            val existingPref = AppUtils.getAppPrefs().all[versionKey]
            // Only a missing value is replaced. An admin who has already set the preference either
            // way keeps that choice.
            if (existingPref !is Boolean) {
                AppUtils.writeBooleanPrefApp(versionKey, true)
            }
        }

        binding.versionHolderInner.visibility =
            AppUtils.getBooleanPref(versionKey, false).toVisibility()

        val server = AppUtils.getServerOrigin()
        // Any other server origin gets a seeded pastel background, so a non-default server is
        // marked in the header.
        val serverOverride = server != "https://routes.example"
        val backgroundColor = when {
            serverOverride -> {
                blendColor(server.hashCode())
            }
            else -> ArgbColor.fromColorInt(R.color.white).argb
        }
        binding.versionHolder.setBackgroundColor(backgroundColor)

        binding.version.text = RWAppHelper.instance.getVersionName()
        binding.server.text = server
    }

    override fun onResume() {
        super.onResume()
        // Re-shows the checked tab's fragment; checkedRadioButtonId is -1 if nothing is checked,
        // which only resets orientation.
        showTabFragment(binding.bottomNavigation.checkedRadioButtonId)
        updateToolbar()
        refreshHeader()
    }

    override fun onStart() {
        Logger2.log("onStart")
        super.onStart()
        handleIncomingIntent()

        // Cleared after handleIncomingIntent so first-visit intros are offered only on this first
        // start.
        viewModel.active = false
        setTabFromIntent()
    }

    private fun showExploreIntro() {
        // Marked as shown before starting, so the highlight is not offered again even if it is
        // closed early.
        AppUtils.writeBooleanPrefApp("com.evdetor.mobile.settings.SHOWN_EXPLORE_HIGHLIGHT", true)
        val buttonBehavior = IntroItem.ButtonBehavior.Dismiss
        val laterButton = IntroItem.ButtonConfig(R.string.later, buttonBehavior)
        val exploreNowButton = IntroItem.ButtonConfig(R.string.explore_now, buttonBehavior)
        val highlight = ExploreHighlightIntro(exploreNowButton, laterButton)
        ShowIntroAction(getActionHost(), highlight).start()
    }

    private fun showOverviewIntro() {
        AppUtils.writeBooleanPrefApp("com.evdetor.mobile.settings.SHOWN_OVERVIEW", true)

        val intro = OverviewIntro()
        ShowIntroAction(getActionHost(), intro).start()
    }

    /**
     * One highlighted step pointing at a view in the root found by id. The complete flag is
     * returned as is; the overview passes false only for the go_ride step.
     */
    open class IntroStep(
        @StringRes override val titleRes: Int,
        @StringRes override val descriptionRes: Int,
        @IdRes private val targetViewId: Int,
        override val padding: Padding = defaultPadding,
        private val complete: Boolean = true,
    ) : IntroItem() {
        override fun isComplete(): Boolean {
            return complete
        }

        override fun createView(root: View): View {
            return root.findViewById(targetViewId)
        }
    }

    /**
     * Walks the five bottom tabs in order: home, explore, go_ride, library and more.
     */
    private class OverviewIntro : IntroInfo {
        private val steps: List<IntroStep> = listOf(
            IntroStep(R.string.intro_title_1, R.string.intro_text_1, R.id.home),
            IntroStep(R.string.explore, R.string.intro_text_explore, R.id.explore),
            IntroStep(R.string.intro_title_3, R.string.intro_text_3, R.id.go_ride, Padding(), false),
            IntroStep(R.string.intro_title_4, R.string.intro_text_4, R.id.library),
            IntroStep(R.string.intro_title_5, R.string.intro_text_5, R.id.more),
        )

        override fun getSteps(): List<IntroStep> {
            return steps
        }

        /**
         * On every step change it clicks the home button, if found, keeping the home tab under the
         * intro.
         */
        override fun onStepChanged(root: View?, step: ShowIntroAction.IntroStep?) {
            if (root != null) {
                root.findViewById<View?>(R.id.home)?.performClick()
            }
        }

        override fun findHighlight(rootView: View): HilightView {
            return rootView.findViewById(R.id.v_highlight)
        }
    }

    /**
     * A single step pointing at explore, for existing users, with its two buttons supplied by
     * showExploreIntro.
     */
    private class ExploreHighlightIntro(
        private val exploreButton: IntroItem.ButtonConfig,
        later: IntroItem.ButtonConfig,
    ) : IntroInfo {
        private val steps: List<ExploreHighlightStep> = listOf(
            ExploreHighlightStep(
                exploreButton,
                later
            )
        )

        private class ExploreHighlightStep(
            private val exploreNow: IntroItem.ButtonConfig,
            private val laterButton: IntroItem.ButtonConfig,
        ) : IntroStep(R.string.explore, R.string.intro_text_explore_existing_user, R.id.explore) {
            // The dismiss slot returns the explore-now config and the next slot returns the later
            // config, both built with Dismiss behavior.
            override fun createDismissButton(isLastStep: Boolean): IntroItem.ButtonConfig {
                return exploreNow
            }

            override fun createNextButton(isLastStep: Boolean): IntroItem.ButtonConfig {
                return laterButton
            }
        }

        override fun getSteps(): List<ExploreHighlightStep> {
            return steps
        }

        /**
         * Clicks home unless the step's button is the explore-now config.
         */
        override fun onStepChanged(root: View?, step: ShowIntroAction.IntroStep?) {
            if (step?.button != exploreButton) {
                root?.findViewById<View?>(R.id.home)?.performClick()
            }
        }

        override fun findHighlight(rootView: View): HilightView {
            return rootView.findViewById(R.id.v_highlight)
        }
    }

    /**
     * Asks the current library fragment to highlight its own current tab. It is skipped while a
     * posted sub-tab selection is still pending.
     */
    private fun scheduleLibrarySync() {
        Logger2.log("syncLibraryTab: scheduling sync")
        binding.goRide.post {
            if (pendingLibraryTabs > 0) {
                Logger2.log("syncLibraryTab: currently setting library tab, skipping sync")
                return@post
            }
            val fragment = currentFragment as? LibraryFragment
            val currentTab = fragment?.getCurrentTab()
            if (fragment != null && currentTab != null) {
                Logger2.log("syncLibraryTab: selecting $currentTab")
                fragment.highlightTab(currentTab.ordinal)
            }
        }
    }

    companion object {
        private val defaultPadding: Padding = Padding.ofDp(0, -8, 0, 0)

        /**
         * Resolved on first use, when the string resource is read.
         */
        private val versionKey by lazy { AppUtils.getString(R.string.prefShowVersion) }
    }

    /**
     * Created disabled and switched on by the badgeCount observer whenever a tab other than home
     * is selected. Handling back then returns to the home tab.
     */
    private val backPressCallback: OnBackPressedCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            binding.bottomNavigation.check(R.id.home)
        }
    }
}
