/*
 * Hosts the route planner: onCreate adds the map fragment, builds the tabs, then in one coroutine
 * waits for the map, loads the route editor, attaches the editor delegate and creates the
 * PlannerContextManager with a MapClickContext pushed first. Work that needs the map or the
 * manager before they exist waits in mapWaiters and hostWaiters and runs once they arrive. The
 * companion's static accessors let helper classes read and set private state such as routeEditor
 * and editorDelegate, and onCreate's setup stops quietly if either is still null after
 * RouteEditorLoader.load.
 */
package com.evdetor.mobile.activity

import android.app.AlertDialog
import android.location.Location
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import actionhost.ActionHost
import app.maps.prefs.RouteMapViewModel
import app.planner.SetupTroutePlannerAction
import app.planner.persist.RouteEditorDelegate
import app.ui.binding.ActivityPlanRouteBinding
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.fragments.elevation.PlannerElevationFragment
import com.evdetor.mobile.fragments.maps.RWMap
import com.evdetor.mobile.fragments.maps.RWRouteMapFragment
import com.evdetor.mobile.lib.model.tracks.Cue
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.maps.planner.PlannerSummaryFragment
import com.evdetor.mobile.maps.planner.RouteSaveFragment
import com.evdetor.mobile.maps.planner.RoutingToolsFragment
import com.evdetor.mobile.maps.planner.contexts.MapClickContext
import com.evdetor.mobile.maps.planner.contexts.PlannerContextManager
import com.evdetor.mobile.maps.planner.contexts.PlannerHost
import com.evdetor.mobile.maps.planner.contexts.PlannerSearch
import com.evdetor.mobile.maps.planner.models.RouteEditor
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import nl.snp.mobile.R
import kotlin.coroutines.resume

/**
 * The route planner: a map to plan on, the planner's context stack (PlannerContextManager) on top
 * of it, and tabs below with the summary, the routing tools and the elevation profile. Started
 * from More › Route planner, and with a route's uri as data (ACTION_EDIT, `/edit`) to edit that
 * route.
 */
class RoutePlanningActivity : RWAppCompatActivity(), RWRouteMapFragment.RouteMapAttachListener {

    /**
     * Holds what the planner shows outside the map; the cues of the route being planned.
     */
    class PlannerViewModel : ViewModel() {
        /**
         * Starts as an empty list, so collectors get a value before any route exists.
         */
        val cuesState = MutableStateFlow<List<Cue>>(emptyList())
    }

    /**
     * Tells that the planner could not reach the server.
     */
    class ErrorDialog(private val dialogHost: ActionHost) {
        fun show() {
            // Launched on Main in the host's view-model scope, so show can be called from any
            // thread while the dialog is built on the UI thread.
            dialogHost.viewModelScope.launch(Dispatchers.Main) {
                val activity = dialogHost.getHostDetails().activity
                AlertDialog.Builder(activity)
                    .setMessage(R.string.generic_error)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
        }
    }

    private val binding by lazy(ViewBindingInflater(this))
    private val mapModel: RouteMapViewModel by viewModels()
    private val plannerViewModel: PlannerViewModel by viewModels()

    private var map: RWMap? = null
    private var mapFragment: RWRouteMapFragment? = null
    /**
     * Callbacks waiting for the map; setupMap adds to it while map is null and attachFragment's
     * queued action drains it.
     */
    private var mapWaiters = ArrayList<(RWMap) -> Unit>()
    private var editorDelegate: RouteEditorDelegate? = null
    private var routeEditor: RouteEditor? = null
    private var contextManager: PlannerContextManager? = null
    internal var searchManager: PlannerSearch? = null
    private var searchView: SearchView? = null
    /**
     * Stored even before a searchManager exists; setSearchEnabled forwards it to the manager only
     * when one is set.
     */
    private var searchEnabled = true
    /**
     * False until runRouteSetup has finished with any route from the intent; read through
     * isBoundsZoomEnabled.
     */
    private var boundsZoomEnabled = false
    private var locationCallback: ((Location?) -> Unit)? = null
    /**
     * withHost callbacks waiting for the context manager; onCreate's setup runs and clears them
     * once the manager is built.
     */
    private val hostWaiters = ArrayList<(PlannerContextManager) -> Unit>()
    /**
     * Tags currently asking for the big panel; being a set, adding one tag twice still needs only
     * one hidePanel to remove it.
     */
    private val openPanels = HashSet<String>()

    /**
     * Named plannerActionHost on the JVM because a getActionHost getter would clash with the
     * inherited method of that name.
     */
    val actionHost: ActionHost @JvmName("plannerActionHost") get() = getActionHost()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        setSupportActionBar(binding.vToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Only on a fresh start; after recreation the fragment manager restores the map fragment
        // itself. commitNow runs the transaction at once.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.v_map_container, RWRouteMapFragment(), "map")
                .commitNow()
        }
        setupTabs()

        binding.vButtonUndo.setOnClickListener { contextManager?.undo() }
        binding.vButtonRedo.setOnClickListener { contextManager?.redo() }
        binding.vExpand.setOnClickListener { showPanel("Expanded") }
        binding.vCollapse.setOnClickListener { hidePanel("Expanded") }

        // The steps run in order: map first, then the editor, and only then the manager, which
        // needs both.
        lifecycleScope.launch {
            val m = MapLoader(this@RoutePlanningActivity).load()
            RouteEditorLoader(this@RoutePlanningActivity).load()
            // If the editor or delegate was left unset, setup stops here, the planner never gets a
            // context manager and queued withHost callbacks never run.
            val editor = routeEditor ?: return@launch
            val delegate = editorDelegate ?: return@launch
            delegate.attachTo(m, editor)
            val manager = PlannerContextManager(m, mapModel, editor, delegate.editorLayer, this@RoutePlanningActivity, binding, BooleanStateHandler(this@RoutePlanningActivity))
            contextManager = manager
            // MapClickContext is the first context on the manager's stack.
            manager.pushContext(MapClickContext(manager))
            // Only when the options menu already built the search view; otherwise
            // onCreateOptionsMenu sets search up once both exist.
            searchView?.let { SearchManagerSetup(this@RoutePlanningActivity, manager, it).invoke(m) }
            editor.addChangeListener(object : RouteEditor.ChangeListener {
                override fun onChanged(editor: RouteEditor) = CuesAndBoundsUpdater(this@RoutePlanningActivity, editor).update()
            })
            RouteSetupJob(this@RoutePlanningActivity, editor).execute()
            // Iterates a copy, then clears; withHost now calls straight through because
            // contextManager is already set, so nothing new is queued.
            hostWaiters.toList().forEach { it(manager) }
            hostWaiters.clear()
        }
    }

    private fun setupTabs() {
        // Each entry pairs a tab title with a factory; the tab's position indexes this list, so
        // list order and tab order must match.
        val tabs = listOf<Pair<Int, () -> Fragment>>(
            R.string.planner_summary to { PlannerSummaryFragment() },
            R.string.tools to { RoutingToolsFragment() },
            R.string.elevation to { PlannerElevationFragment() },
        )
        tabs.forEach { (title, _) -> binding.vTabs.addTab(binding.vTabs.newTab().setText(title)) }
        binding.vTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showTab(tab.position, tabs[tab.position].second)
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // Only when no tab fragment was restored, so recreation keeps the shown fragment instead
        // of resetting to the summary.
        if (supportFragmentManager.findFragmentById(R.id.v_tab_content) == null) {
            showTab(0, tabs[0].second)
        }
    }

    private fun showTab(position: Int, create: () -> Fragment) {
        val tag = "tab$position"
        // A fragment still registered under tab plus the position (tab0 for the summary) is
        // reused; otherwise the factory makes a new one.
        val fragment = supportFragmentManager.findFragmentByTag(tag) ?: create()
        supportFragmentManager.beginTransaction().replace(R.id.v_tab_content, fragment, tag).commit()
    }

    override fun attachFragment(fragment: RWRouteMapFragment) {
        mapFragment = fragment
        // The map itself is handed over through the view model's queue once the fragment has one.
        mapModel.enqueueMapAction {
            // Runs when the view model dequeues the action; setupMap callers waiting in mapWaiters
            // are resumed here with the map.
            map = it
            mapWaiters.toList().forEach { w -> w(it) }
            mapWaiters.clear()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // Uses the action bar's themed context when there is one, so the search view matches the
        // toolbar theme.
        val view = SearchView(supportActionBar?.themedContext ?: this)
        menu.add(R.string.search).setIcon(android.R.drawable.ic_menu_search).setActionView(view)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
        searchView = view
        val m = map
        val manager = contextManager
        if (m != null && manager != null) {
            SearchManagerSetup(this, manager, view).invoke(m)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back order: an open save form closes first, then the active planner context may consume
        // the press, and only then does the activity go back.
        val full = supportFragmentManager.findFragmentById(R.id.v_fullscreen_container)
        if (full != null) {
            closeSave()
            return
        }
        if (contextManager?.dispatchBack() == true) {
            return
        }
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }

    /**
     * Runs [func] with the planner host, at once when the planner is ready, else once it is.
     */
    fun withHost(func: (PlannerHost) -> Unit) {
        val manager = contextManager
        // Queued callbacks run once, in order, at the end of onCreate's setup coroutine.
        if (manager != null) func(manager) else hostWaiters.add(func)
    }

    /**
     * Opens the save form over the planner.
     */
    fun saveRoute() {
        binding.vFullscreenContainer.visibility = View.VISIBLE
        supportFragmentManager.beginTransaction()
            .replace(R.id.v_fullscreen_container, RouteSaveFragment(), "save")
            .commit()
    }

    fun closeSave() {
        // commit runs later, so the container is hidden right away rather than waiting for the
        // removal.
        supportFragmentManager.findFragmentById(R.id.v_fullscreen_container)?.let {
            supportFragmentManager.beginTransaction().remove(it).commit()
        }
        binding.vFullscreenContainer.visibility = View.GONE
    }

    /**
     * Starts over with an empty route, after a saved route is done with.
     */
    fun planNewRoute() {
        closeSave()
        contextManager?.reset()
    }

    /**
     * A panel is open while any tag holds it open; the big panel shows while one is.
     */
    fun showPanel(tag: String) {
        openPanels.add(tag)
        updatePanels()
    }

    fun hidePanel(tag: String) {
        openPanels.remove(tag)
        updatePanels()
    }

    private fun updatePanels() {
        // The expand button shows only while collapsed and the collapse button only while open, so
        // one of the two is always visible.
        val open = openPanels.isNotEmpty()
        binding.vBigUi.visibility = if (open) View.VISIBLE else View.GONE
        binding.vExpand.visibility = if (open) View.GONE else View.VISIBLE
        binding.vCollapse.visibility = if (open) View.VISIBLE else View.GONE
    }

    /**
     * Hands the current location to [callback] (null when there is none).
     */
    fun requestLocation(callback: (Location?) -> Unit) {
        // Only the latest callback is kept; a second request before a result arrives replaces the
        // first.
        locationCallback = callback
        lifecycleScope.launch {
            LocationResultHandler(true, this@RoutePlanningActivity).handle()
        }
    }

    companion object {
        @JvmStatic fun setSearchEnabled(activity: RoutePlanningActivity, enabled: Boolean) {
            activity.searchEnabled = enabled
            // The flag is stored even while no search manager exists; isSearchEnabled reads it
            // back.
            activity.searchManager?.setEnabled(enabled)
        }
        @JvmStatic fun isSearchEnabled(activity: RoutePlanningActivity) = activity.searchEnabled
        @JvmStatic fun getContextManager(activity: RoutePlanningActivity) = activity.contextManager
        @JvmStatic fun getPlannerViewModel(activity: RoutePlanningActivity) = activity.plannerViewModel
        @JvmStatic fun getMapModel(activity: RoutePlanningActivity) = activity.mapModel
        @JvmStatic fun isBoundsZoomEnabled(activity: RoutePlanningActivity) = activity.boundsZoomEnabled
        /**
         * Throws if called before the map has arrived; setupMap is the way to wait for it.
         */
        @JvmStatic fun getMap(activity: RoutePlanningActivity): RWMap = activity.map!!
        @JvmStatic fun getLocationCallback(activity: RoutePlanningActivity) = activity.locationCallback
        @JvmStatic fun setLocationCallback(activity: RoutePlanningActivity, callback: ((Location?) -> Unit)?) {
            activity.locationCallback = callback
        }
        @JvmStatic fun setEditorDelegate(activity: RoutePlanningActivity, delegate: RouteEditorDelegate) {
            activity.editorDelegate = delegate
        }
        @JvmStatic fun setRouteEditor(activity: RoutePlanningActivity, editor: RouteEditor) {
            activity.routeEditor = editor
        }
        @JvmStatic internal fun getSearchManager(activity: RoutePlanningActivity) = activity.searchManager
        @JvmStatic internal fun setSearchManager(activity: RoutePlanningActivity, manager: PlannerSearch) {
            activity.searchManager = manager
        }

        /**
         * Waits for the map fragment's map.
         */
        @JvmStatic suspend fun setupMap(activity: RoutePlanningActivity): RWMap =
            activity.map ?: suspendCancellableCoroutine { cont ->
                activity.mapWaiters.add { cont.resume(it) }
            }

        /**
         * Loads the route named by the intent's data into the editor, if any; the bounds then
         * follow the route.
         */
        @JvmStatic suspend fun runRouteSetup(activity: RoutePlanningActivity, editor: RouteEditor) {
            // No intent data, or data that Troute.fromUri turns into null, leaves the editor with
            // an empty route.
            val troute = activity.intent.data?.let { Troute.fromUri(it) }
            if (troute != null) {
                SetupTroutePlannerAction(activity.actionHost, editor, troute).handle()
            }
            // Set whether or not a route was loaded; until then isBoundsZoomEnabled reports false.
            activity.boundsZoomEnabled = true
        }

        /**
         * The elevation profile's seek position is shown on the map.
         */
        @JvmStatic fun onSeek(activity: RoutePlanningActivity, position: LatLng) {
            activity.mapModel.centerPoint.value = position
        }
    }
}
