/*
 * Shows one troute, parsed from the intent's URI, over a map with a bottom sheet whose peek holds
 * a landing fragment and whose expanded state holds a content fragment. onCreate first sends edit
 * URIs to route planning and then wires the view-model observers. The view model's troute outcome
 * drives the progress indicator, an optional save redirect and map loading, and then, after a
 * short delay, handles the URI fragment queued in secondaryStringEvents. The sheet callback
 * cross-fades landing and content by slide offset and toggles nested scrolling, while the peek's
 * measured height sets both the sheet's peek height and the map's bottom padding. Overlay
 * fragments for the description and detail tabs are added or removed through toggleFragment, and
 * back presses close them in turn before collapsing the sheet.
 */
package com.evdetor.mobile.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.activity.viewModels
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.evdetor.mobile.actions.upsells.ShowUpsellAction
import com.evdetor.mobile.activity.TrouteShowActivity.Companion.PageEnum
import com.evdetor.mobile.fragments.BaseFragment
import com.evdetor.mobile.fragments.maps.RWMap
import com.evdetor.mobile.fragments.troutes.TrouteShowContentFragment
import com.evdetor.mobile.fragments.troutes.TrouteShowLandingFragment
import com.evdetor.mobile.fragments.troutes.trsp.TRSPDescriptionFragment
import com.evdetor.mobile.fragments.troutes.trsp.TrouteShowDetailsFragment
import com.evdetor.mobile.fragments.troutes.trsp.TrouteShowDetailsFragment.Tab
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.util.observeChannel
import com.evdetor.mobile.lib.util.observe
import com.evdetor.mobile.lib.util.toVisibility
import com.evdetor.mobile.model.MapControls
import com.evdetor.mobile.util.LifecycleLayoutListener
import com.evdetor.mobile.view_models.SingleEvent
import app.troute.actions.DownloadTrouteAction
import app.troute.actions.ShowTrouteCommentsAction
import app.storage.TrouteData
import app.database.TrouteDao
import app.ui.binding.TripShowBinding
import app.actions.misc.ShowActionsDialogAction
import app.resources2.AppUtils
import logging.Logger2
import app.maps.prefs.RouteMapViewModel
import app.ui.Outcome
import app.ui.Padding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import nl.snp.mobile.R

/**
 * Extends NdefPushActivity, supplying the current troute's internal URL and a fixed MIME type as
 * the NDEF payload.
 */
class TrouteShowActivity : NdefPushActivity() {
    // region Activity methods
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before setContentView, so an edit URI opens route planning and this activity
        // finishes without inflating its layout or registering any observer.
        if (launchEditIfRequested()) {
            finish()
            return
        }
        setContentView(binding.root)
        // The landing page fills the sheet's peek and the content page its expanded state.
        if (savedInstanceState == null) {
            // Only on a fresh start; after recreation the fragment manager restores both
            // fragments, so adding them again would duplicate them.
            supportFragmentManager.beginTransaction()
                .add(R.id.landing_container, TrouteShowLandingFragment())
                .add(R.id.content_container, TrouteShowContentFragment())
                .commit()
        }
        // Starts observing fullscreenMode before it is set to Collapsed below, so sheet visibility
        // and map padding follow that first value.
        setupMapState()

        binding.buttonBack.setOnClickListener(this::onBackClick)
        binding.buttonMenu.setOnClickListener(this::onEditClick)

        mapViewModel.fullscreenMode.value = MapControls.FullscreenMode.Collapsed

        viewModel.trouteFlow.observe(this, this::onTrouteResult)
        viewModel.messages.observe(this, this::onUpsellChanged)
        viewModel.tabs.observe(this, this::onDescriptionTabChanged)
        // Any navigation event collapses the sheet; the event's payload is ignored.
        viewModel.navEvents.observeChannel(this) {
            bottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
        }
        viewModel.descriptionMode.observe(this) {
            setDescriptionVisible(it != TrouteShowViewModel.DescriptionMode.None)
        }
        viewModel.intentEvents.observeChannel(this) { startActivity(it) }
        // Any value on this channel finishes the activity, whatever it carries.
        viewModel.events.observeChannel(this) { finish() }

        // A missing URI, or one that Troute.fromUri maps to null, reaches the null branch and only
        // logs, so no troute is requested.
        intent.data?.let { uri -> Troute.fromUri(uri) }.let { troute ->
            when (troute) {
                null -> Logger2.debug("onCreate: No troute found for intent: $intent")
                else -> viewModel.showTroute(troute, getActionHost())
            }
        }

        // The callback is also replayed by hand in onRestoreInstanceState, so container alpha and
        // visibility match a restored sheet state.
        bottomSheetBehavior = BottomSheetBehavior.from(binding.bottomSheet).also {
            it.addBottomSheetCallback(bottomSheetCallback)
        }

        // Each layout pass of the landing container can change the peek height; see
        // onPeekLayoutChanged.
        binding.landingContainer.addOnLayoutChangeListener(this::onPeekLayoutChanged)
        binding.landingContainer.setOnClickListener(this::onExpandClick)
        // Keeps the map's top padding at the back button's bottom edge whenever that button lays
        // out.
        layoutListener = LifecycleLayoutListener(this, binding.buttonBack) {
            mapViewModel.viewportPadding.value = Padding(top = binding.buttonBack.bottom)
        }

        // A non-blank URI fragment such as "segments/42" is queued rather than handled now;
        // onTrouteResult takes it once the troute has loaded successfully.
        intent.data?.fragment?.takeIf { it.isNotBlank() }?.let { fragment ->
            viewModel.secondaryStringEvents.trySend(fragment)
        }
    }

    override fun onBackPressed() {
        // Back closes the innermost layer first: the description overlay, then the details tab,
        // then the expanded sheet; the default back runs only when none of these is open.
        when {
            descriptionVisible -> setDescriptionVisible(false)
            // Close the details view
            viewModel.tabs.value != null -> viewModel.tabs.value = null
            // Collapse from full screen
            bottomSheetBehavior?.state == BottomSheetBehavior.STATE_EXPANDED -> {
                collapseBottomSheet()
            }
            else -> super.onBackPressed()
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Replays the callback for the current state without animation: expanded gets offset 1
        // (content opaque, landing gone), and any other state gets offset 0.
        bottomSheetBehavior?.let { behavior ->
            bottomSheetCallback.onStateChanged(binding.bottomSheet, behavior.state)
            if (behavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheetCallback.onSlide(binding.bottomSheet, 1f)
            } else {
                bottomSheetCallback.onSlide(binding.bottomSheet, 0f)
            }
        }
    }
    // endregion Activity methods

    // region UI methods
    private fun collapseBottomSheet() {
        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    /** Offsets the back and menu buttons by the given amount and updates the map's top padding */
    private fun updateFabPosition(top: Int) {
        // Negated so that a positive top moves both buttons up; for example, a top of 40 gives a
        // translationY of -40.
        val fabTop = top * -1f
        binding.buttonBack.translationY = fabTop
        binding.buttonMenu.translationY = fabTop

        // coerceAtLeast(0) keeps the padding from going negative.
        val newPadding = Padding(top = binding.buttonBack.bottom.coerceAtLeast(0))
        mapViewModel.viewportPadding.value = newPadding
    }

    /** Clears the behavior's private nested scrolling child reference via reflection */
    fun <V : View> BottomSheetBehavior<V>.clearNestedScrollingRef() {
        // Searches only the runtime class's own declared fields, so if no field has that name
        // nothing is changed.
        javaClass
            .declaredFields
            .firstOrNull { it.name == "nestedScrollingChildRef" }
            ?.apply { isAccessible = true }
            ?.set(this, null)
    }

    private fun onPeekLayoutChanged(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // The peek height is the container's laid-out height; for example, top 1200 and bottom
        // 1500 give 300. It is applied, animated, only while the sheet is visible and the height
        // has changed, and it also becomes the map's bottom padding.
        val newPeekHeight = bottom - top
        if (binding.bottomSheet.isVisible && newPeekHeight != oldBottom - oldTop) {
            bottomSheetBehavior?.setPeekHeight(newPeekHeight, true)
            mapViewModel.mapPadding.value = Padding(bottom = newPeekHeight)
        }
    }

    /** Shows/Hides additional description details */
    private fun setDescriptionVisible(visible: Boolean) {
        // Skips work when the flag already matches; toggleFragment checks the container too, but
        // this flag is what onBackPressed reads.
        if (descriptionVisible != visible) {
            Logger2.log("descriptionVisible: showing details: $visible")
            toggleFragment(visible, R.id.description_overlay) { TRSPDescriptionFragment() }
            descriptionVisible = visible
        }
    }

    /** Initialize map properties */
    private fun setupMapState() {
        mapViewModel.trackingMode.value = RWMap.TrackingMode.Disabled
        mapViewModel.locationButtonMode.value = MapControls.LocationButtonMode.Simple
        mapViewModel.locationButtonEnabled.value = true

        mapViewModel.fullscreenMode.observe(this) {
            // Any mode other than Expanded counts as collapsed: the sheet shows and the map
            // reserves the landing container's current height at the bottom; in Expanded the sheet
            // is hidden and the padding drops to 0.
            val isCollapsed = it != MapControls.FullscreenMode.Expanded
            binding.bottomSheet.visibility = isCollapsed.toVisibility()
            val padding = if (isCollapsed) binding.landingContainer.height else 0
            mapViewModel.mapPadding.value = Padding(bottom = padding)
        }
    }

    /** Shows/hides the details fragment for the selected tab. */
    private fun onDescriptionTabChanged(tab: TrouteShowDetailsFragment.Tab?) {
        // Only whether a tab is set matters here; switching between two non-null tabs leaves the
        // existing fragment in place.
        toggleFragment(tab != null, R.id.trsp_details) { TrouteShowDetailsFragment() }
    }

    /** Toggles the provided fragment */
    private fun toggleFragment(show: Boolean, id: Int, factory: () -> BaseFragment) {
        // Looks up whatever occupies the container, not a specific fragment type, so showing into
        // an occupied container and hiding an empty one both do nothing.
        val existing = supportFragmentManager.findFragmentById(id)
        when {
            show && existing == null -> commitFragmentTransaction { add(id, factory()) }
            !show && existing != null -> commitFragmentTransaction { remove(existing) }
        }
    }
    // endregion UI methods

    // region NDEF methods
    override fun getNdefPayload(): String? = currentTroute()?.internalURL
    override fun getNdefMimeType(): String = "application/com.evdetor.mobile.troute"
    // endregion NDEF methods

    // region State checks
    /** Launches the Edit activity with the current intent if it's an edit request */
    private fun launchEditIfRequested(): Boolean {
        // Only the last path segment counts, so a URI ending in /edit is forwarded unchanged to
        // RoutePlanningActivity; a null URI is never an edit.
        val isEdit = intent.data?.pathSegments?.lastOrNull() == "edit"
        if (isEdit) {
            startActivity(AppUtils.newActivityIntent(RoutePlanningActivity::class.java).setData(intent.data))
        }
        return isEdit
    }

    /** Opens the save screen for the current troute if this is a save request */
    private fun handleSaveRedirect(): Boolean {
        // Returns true for any URI ending in /save, even when no save screen could be opened, so
        // the caller finishes either way.
        return (intent.data?.pathSegments?.lastOrNull() == "save").also { isSave ->
            if (isSave) {
                val troute = currentTroute()
                if (troute != null) {
                    // A troute without a local id is upserted first; if that yields no id, nothing
                    // opens and nothing is logged, since the warning covers only a missing troute.
                    val id = troute.lId ?: TrouteDao.upsert(troute)
                    if (id != null) {
                        startActivity(TripSaveActivity.createIntent(id))
                    }
                } else {
                    Logger2.warn("afterloadredirect: failed to load or upsert ${currentTroute()}")
                }
            }
        }
    }

    /** Shows the actions dialog for the current Troute */
    private fun launchDefaultAction() {
        // Nothing happens when the view model returns no actions for this host.
        viewModel.actionsFor(getActionHost())?.let {
            ShowActionsDialogAction(getActionHost(), it.menuActions).start()
        }
    }
    // endregion State checks

    private fun commitFragmentTransaction(block: FragmentTransaction.() -> Unit) {
        supportFragmentManager.beginTransaction().apply {
            // Animations are set before the caller's block runs, because a FragmentTransaction
            // applies custom animations only to operations added after them.
            setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)
            block()
        }.commit()
    }

    private fun onTrouteResult(result: Outcome<TrouteData>?) {
        // Empty means still loading; any other outcome, including null or a failure, hides the
        // progress keyed "trouteLoad".
        if (result is Outcome.Empty) {
            showProgress("trouteLoad")
        } else {
            hideProgress("trouteLoad")
            if (result is Outcome.Success) {
                // Checked on every success and before the map is loaded, so a save URI never shows
                // the troute here.
                if (handleSaveRedirect()) {
                    finish()
                    return
                }
                mapViewModel.troutes.loadTroute(result.value.troute, result.value.full)
                invalidateOptionsMenu()
                // tryReceive takes the queued URI fragment at most once, so a later success does
                // not replay it.
                val fragment = viewModel.secondaryStringEvents.tryReceive().getOrNull()
                if (fragment != null) {
                    lifecycleScope.launch(Dispatchers.Main) {
                        // The fragment is handled 10 ms later in a coroutine on the main
                        // dispatcher, after this callback has returned, rather than inline.
                        delay(10)
                        handleFragmentIntent(fragment, result.value)
                    }
                }
            }
        }
    }

    // region Listeners
    /** Listens for upsell events */
    private fun onUpsellChanged(event: SingleEvent<String>?) {
        // A null event shows nothing.
        event?.consumeWith { ShowUpsellAction(getActionHost(), it).start() }
    }

    /** Expands the bottom sheet when clicking the peek control */
    private fun onExpandClick(view: View) {
        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /** When the back button is clicked */
    private fun onBackClick(view: View) {
        // Routes through onBackPressed so the on-screen button follows the same closing order as
        // system back.
        onBackPressed()
    }

    /** Shows the actions dialog when the menu button is clicked. */
    private fun onEditClick(view: View) {
        launchDefaultAction()
    }

    /** Fades the landing container out and the content in as the bottom sheet expands */
    private val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            // At offset 0 (collapsed) the landing is at alpha 1 and the content at 0; at 0.5 both
            // are at 0.5.
            fragmentContainers.forEach { it.alpha = 1f - slideOffset }
            binding.contentContainer.alpha = slideOffset
        }

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            fragmentContainers.forEach {
                // The landing containers are gone only when fully expanded and visible in every
                // other state.
                it.visibility = if (newState != BottomSheetBehavior.STATE_EXPANDED) View.VISIBLE else View.GONE
            }

            val nestedScrollView =
                binding.contentContainer.findViewById<NestedScrollView>(R.id.nested_scrollview)
            // Nested scrolling is switched on only when fully expanded and off in collapsed or
            // half-expanded; other states, such as dragging, keep the last setting.
            if (newState == BottomSheetBehavior.STATE_EXPANDED && nestedScrollView != null) {
                nestedScrollView.isNestedScrollingEnabled = true
            }
            if (newState == BottomSheetBehavior.STATE_COLLAPSED ||
                newState == BottomSheetBehavior.STATE_HALF_EXPANDED
            ) {
                nestedScrollView?.isNestedScrollingEnabled = false
                // Also drops the behavior's remembered scrolling child by reflection, in addition
                // to disabling nested scrolling.
                bottomSheetBehavior?.clearNestedScrollingRef()
            }
        }
    }
    // endregion Listeners

    fun currentTroute(): Troute? = viewModel.currentTroute

    private fun handleFragmentIntent(fragment: String, trd: TrouteData) {
        val troute = trd.troute
        // For "segments/42", frag is "segments" and arg is "42"; a fragment without a slash gives
        // a null arg.
        val (frag, arg) = PageIntentBuilder.parse(fragment)
        Logger2.log("handleIntentFragment $frag $arg for $troute")

        // Page names not in PageEnum only log a warning.
        when (pageEnumByFrag[frag]) {
            null -> Logger2.warn("Unknown fragment $frag with arg '$arg' for $troute")
            // Passes the argument on, or an empty string when there is none.
            PageEnum.Photos -> viewModel.stringEvents.trySend(arg.orEmpty())
            PageEnum.Comments -> ShowTrouteCommentsAction(getActionHost(), trd).start()
            PageEnum.Elevation -> showDetailsTab(trd, Tab.Elevation)
            PageEnum.Cues -> showDetailsTab(trd, Tab.Cues)
            PageEnum.Climbs -> showDetailsTab(trd, Tab.Climbs)
            PageEnum.Segments -> {
                // Stores the match id, possibly null, before the Segments tab is requested.
                viewModel.segmentMatchIdState.value = arg
                showDetailsTab(trd, Tab.Segments)
            }

            PageEnum.Download -> DownloadTrouteAction(getActionHost(), troute, true, true).start()
        }
    }

    /**
     * Builds view intents that reopen a troute at a given page; the subclasses fix the page, and
     * only SegmentsPageIntent carries an argument.
     */
    sealed class PageIntentBuilder(private val page: PageEnum, private val arg: String? = null) {
        companion object {
            /** Splits a fragment into its page part and an optional non-blank argument */
            fun parse(frag: String): Pair<String, String?> {
                // The limit of 2 keeps further slashes in the argument: "segments/a/b" gives
                // "segments" and "a/b", while "segments/" and "segments/ " give a null argument.
                val parts = frag.split("/", limit = 2)
                return parts.first() to parts.getOrNull(1)?.takeIf { it.isNotBlank() }
            }
        }

        fun buildIntent(troute: Troute): Intent {
            // A null arg is dropped, so CommentsPageIntent yields "comments" and
            // SegmentsPageIntent("42") yields "segments/42".
            val path = listOfNotNull(page.frag, arg).joinToString("/")
            return AppUtils.newUriViewIntent(troute.getInternalUri(path))
        }

        class SegmentsPageIntent(arg: String?) : PageIntentBuilder(PageEnum.Segments, arg)
        class CommentsPageIntent : PageIntentBuilder(PageEnum.Comments)
        class DownloadPageIntent : PageIntentBuilder(PageEnum.Download)
    }

    private fun showDetailsTab(troute: TrouteData, tab: Tab) {
        // The tab opens only when Tab.show accepts this troute; otherwise viewModel.tabs keeps its
        // current value.
        val desiredTab = tab.takeIf { it.show(troute) }
        if (desiredTab != null) {
            viewModel.tabs.value = desiredTab
        }
    }

    /**
     * Mirrors whether the description overlay fragment has been added; read by onBackPressed.
     */
    private var descriptionVisible = false
    private var layoutListener: LifecycleLayoutListener? = null
    private var bottomSheetBehavior: BottomSheetBehavior<FrameLayout>? = null
    /**
     * Containers faded and hidden by the sheet callback; here only the landing container.
     */
    private val fragmentContainers by lazy { listOf(binding.landingContainer) }
    private val viewModel: TrouteShowViewModel by viewModels()
    private val mapViewModel: RouteMapViewModel by viewModels()
    /**
     * Unsynchronized lazy, first touched by setContentView in onCreate.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) { TripShowBinding.inflate(layoutInflater) }

    companion object {
        /**
         * Maps URI page names to pages; for example, "cuesheet" maps to Cues.
         */
        private val pageEnumByFrag = PageEnum.values().associateBy { it.frag }

        enum class PageEnum(val frag: String) {
            Photos("photos"),
            Comments("comments"),
            Elevation("elevation"),
            Cues("cuesheet"),
            Segments("segments"),
            Climbs("climbs"),
            Download("download");
        }
    }
}
