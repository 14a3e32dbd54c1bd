/*
 * Runs a map planner's location search box. Typing three or more characters waits 250 ms, then
 * asks for autocomplete predictions near the visible map's center; shorter text shows the defaults
 * instead: current location, home (only with an account) and saved history. Picking a row turns
 * its SearchItem into a LatLng through resolve, saves place and prediction picks into a stored
 * history of at most six unique names, and asks the host to show the spot. Async callbacks reach
 * the host through HostGate, requestStamp drops replies to outdated queries, and sessionToken is
 * shared by autocomplete and lookup calls until a lookup ends.
 */
package com.evdetor.mobile.maps.planner.contexts

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import com.google.gson.reflect.TypeToken
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.core.model.LatLngBounds
import com.evdetor.mobile.fragments.maps.RWMap
import com.evdetor.mobile.jobs.places.GoogleGeoAutocomplete
import com.evdetor.mobile.jobs.places.GoogleGeoLookup
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.api.RWGson
import com.evdetor.mobile.lib.util.postDelayedAction
import app.resources2.AppUtils
import nl.snp.mobile.R
import java.util.UUID

internal class PlannerSearch(host: PlannerHost,
                             private val searchView: SearchView): SearchView.OnQueryTextListener, RWMap.MapFeatureListener {
    /**
     * One dropdown row; resolve hands back a position, with null meaning failure, and the default
     * icon is picked from isHistory.
     */
    interface SearchItem {
        val name: String
        val icon: Int
            get() = if (isHistory) {
                R.drawable.ic_history_black_24dp
            } else {
                R.drawable.ic_place_black_24dp
            }
        fun resolve(callback: (LatLng?) -> Unit)
        val isHistory: Boolean
    }

    // Keeps a released PlannerHost from being called
    private class HostGate(private val host: PlannerHost) {
        private var released = false

        /**
         * Calls func and returns its result while active; after release it returns null without
         * calling func, so callers either stop with ?: return or drop the result.
         */
        fun <T> runIfActive(func: (PlannerHost) -> T): T? {
            return if (!released) func(host) else null
        }

        fun release() {
            released = true
        }
    }

    // start stop - control for attaching/detaching search
    fun setEnabled(en: Boolean) {
        // Disabling clears focus first, then makes the view unfocusable and sets TYPE_NULL so no
        // typing reaches the query; clearQuery also checks this flag.
        enabled = en
        if (!enabled) clearFocus()

        // disable the view for interaction
        searchView.isFocusable = en
        searchView.isFocusableInTouchMode = en
        searchView.inputType = if (en) InputType.TYPE_CLASS_TEXT else InputType.TYPE_NULL
    }
    var enabled: Boolean = false
        private set

    fun clearFocusIfNeeded() {
        if (hasFocus()) clearFocus()
    }

    /**
     * Takes the map press only while the search box has focus, so that press just closes the
     * search and does not act on the map feature.
     */
    override fun onFeatureLongPress(
        map: RWMap,
        location: LatLng,
        features: Set<RWMap.MapFeature>
    ): Boolean {
        return if (hasFocus()) {
            clearFocus()
            true
        }
        else {
            false
        }
    }

    override fun onFeatureTap(map: RWMap, location: LatLng, features: Set<RWMap.MapFeature>): Boolean {
        // tap is pretty similar to long-press, so alias
        return onFeatureLongPress(map, location, features)
    }

    /**
     * Returning true marks submit as handled; a location is chosen only by clicking a dropdown
     * row.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        return true
    }

    override fun onQueryTextChange(newText: String): Boolean {
        if (newText.length >= 3) {
            debounceSearch(newText)
        } else {
            // Cancels any pending search and sets the stamp to -1; real stamps come from
            // currentTimeMillis, so a reply still in flight cannot match and its predictions are
            // dropped.
            debounceHandler.removeCallbacksAndMessages(null)
            requestStamp = -1L
            showDefaultResults()
        }

        return true
    }

    private fun hasFocus(): Boolean = searchView.hasFocus()

    private fun clearFocus() {
        searchView.clearFocus()
    }

    private fun clearQuery() {
        if (!enabled) return
        // Setting empty text goes through onQueryTextChange, which fills the list with the default
        // results.
        searchView.setQuery("", false)
    }

    @SuppressLint("MissingPermission")
    private fun requestCurrentLocation(callback: (LatLng) -> Unit) {
        // The callback runs only with a non-null location; on null a toast is shown and the
        // callback is skipped, so selectItem's clearFocus does not run. If the host is already
        // released, nothing is requested.
        hostGate.runIfActive { host ->
            host.requestLocation { location ->
                hostGate.runIfActive { activeHost -> activeHost.hideProgress() }

                if (location != null) {
                    callback(LatLng(location.latitude, location.longitude))
                } else {
                    hostGate.runIfActive { activeHost -> activeHost.showToastRes(R.string.planner_no_location) }
                }
            }
        }
    }

    private fun geocode(query: String) {
        // Returns without a request once the host is released; the bounds center biases the
        // predictions.
        val bounds: LatLngBounds = hostGate.runIfActive { host -> host.map.getVisibleBounds() } ?: return
        val stamp = System.currentTimeMillis()
        // The newest stamp wins: "ams" sent at 1000 and "amst" at 1250 leave requestStamp at 1250,
        // so the 1000 reply is ignored whenever it arrives. Errors go to the host no matter which
        // request failed.
        requestStamp = stamp

        GoogleGeoAutocomplete(query,
            context.getString(R.string.gl_token),
            sessionToken.toString(),
            bounds.center)
            .setSuccessCallback {
                if (stamp == requestStamp) {
                    val descriptions = (it as GoogleGeoAutocomplete).fetchPredictions()
                    if (descriptions != null) {
                        showPredictions(descriptions)
                    }
                }
            }
            .setErrorCallback { h ->
                hostGate.runIfActive { sinkHost ->
                    sinkHost.onJobError(h)
                }
            }
            .enqueue()
    }

    /**
     * Resolves through the host's location request, so its result may come late or never.
     */
    private inner class CurrentLocationItem(override val name: String): SearchItem {
        override fun resolve(callback: (LatLng?) -> Unit) { requestCurrentLocation(callback) }
        override val icon: Int
            get() = R.drawable.ic_gps_fixed_black_24dp
        override val isHistory: Boolean
            get() = false
    }

    private inner class HomeItem(override val name: String): SearchItem {
        /**
         * Resolves at once from the stored account position.
         */
        override fun resolve(callback: (LatLng?) -> Unit) { callback(Account.get().latLng) }
        override val icon: Int
            get() = R.drawable.ic_home_black_24dp
        override val isHistory: Boolean
            get() = false
    }

    /**
     * Resolves at once from the saved coordinates; subclasses supply isHistory.
     */
    abstract class PlaceItem(override val name: String, val latLng: LatLng): SearchItem {
        override fun resolve(callback: (LatLng?) -> Unit) { callback(latLng) }
    }

    /**
     * Saved to and read back from preferences as JSON by Gson, using the name and latLng fields.
     */
    class HistoryItem(name: String, latLng: LatLng): PlaceItem(name, latLng) {
        override val isHistory: Boolean
            get() = true
    }

    inner class PredictionItem(override val name: String, private val googleId: String): SearchItem {
        override fun resolve(callback: (LatLng?) -> Unit) {
            GoogleGeoLookup(context.getString(R.string.gl_token),
                sessionToken.toString(),
                googleId)
                .setSuccessCallback {
                    // A fresh token after the lookup ends, on success or error, makes the next
                    // autocomplete start a new session.
                    sessionToken = UUID.randomUUID()
                    callback((it as GoogleGeoLookup).fetchLocation())
                }
                .setErrorCallback { _ ->
                    sessionToken = UUID.randomUUID()
                    callback(null)
                }
                .enqueue()
        }
        override val isHistory: Boolean
            get() = false
    }

    private fun selectItem(item: SearchItem) {
        // Works for every SearchItem kind; the result goes to the host only while it is active.
        logging.Logger2.log("onItemSelected ${item.name}")

        item.resolve { latLng ->
            hostGate.runIfActive { sinkHost ->
                logging.Logger2.log("  -> ${item.name} ${latLng?.longitude} ${latLng?.latitude}")
                if (latLng != null) {
                    // HistoryItem is a PlaceItem, so picking a history row moves it to the front:
                    // history [A, B, C] with B picked becomes [B, A, B, C], which persistHistory
                    // cuts to [B, A, C].
                    if (item is PlaceItem || item is PredictionItem) {
                        persistHistory(listOf(HistoryItem(item.name, latLng)) + history)
                    }
                    sinkHost.showLocation(item.name, latLng)
                }
            }

            // Runs even when latLng is null or the host is released.
            clearFocus()
        }
    }

    private fun chooseResult(item: SearchItem) {
        // Only history rows show the delete button; other items just rebuild the default list.
        if (item is HistoryItem) {
            persistHistory(history - item)
        }

        showDefaultResults()
    }

    private inner class ResultsAdapter(results: List<SearchItem>): BaseAdapter(), Filterable {
        private var items: List<SearchItem> = results

        fun setItems(items: List<SearchItem>) {
            this.items = items
        }

        inner class ResultHolder(itemView: View) {
            val titleView: TextView = itemView.findViewById(R.id.v_search_input)
            val iconView: ImageView = itemView.findViewById(R.id.v_icon)
            val deleteButton: ImageButton = itemView.findViewById(R.id.v_search_delete)
            var item: SearchItem? = null
        }

        // Filtering is a no-op: it always reports a single result, and the
        // adapter's items are managed directly.
        inner class NoOpFilter : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults? {
                // A positive count lets the dropdown show; publishResults does nothing because
                // showResults sets the items directly.
                return FilterResults().apply { count = 1 }
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) { }
        }

        override fun getFilter(): Filter {
            return NoOpFilter()
        }

        override fun getCount(): Int = items.size
        override fun getItem(position: Int): Any = items[position]
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val reusingView = convertView != null
            val view = convertView ?:
                LayoutInflater.from(parent.context).inflate(R.layout.row_geocode_result, parent, false)
            // A reused row keeps its holder in the view tag. Listeners are added only when a new
            // holder is made, and they read the holder's item when clicked, so a recycled row acts
            // on the item it shows now.
            val holder = (if (reusingView)
                (view.tag as? ResultHolder)
            else {
                null
            } ) ?: ResultHolder(view).also { resultHolder ->
                view.tag = resultHolder
                view.setOnClickListener { selectClick ->
                    (selectClick.tag as? ResultHolder)?.item?.let { resultItem ->
                        selectItem(resultItem)
                    }
                }
                // The button's parent must be the row root that carries the ResultHolder tag, or
                // the click does nothing.
                resultHolder.deleteButton.setOnClickListener { clickEvent ->
                    (clickEvent.parent as? View)?.let { parentView ->
                        (parentView.tag as? ResultHolder)?.item?.let { resultItem ->
                            chooseResult(resultItem)
                        }
                    }
                }
            }

            val item = items[position]
            holder.item = item
            holder.iconView.setImageResource(item.icon)
            holder.titleView.text = item.name
            holder.deleteButton.visibility = if (item.isHistory) { View.VISIBLE } else { View.GONE }

            return view
        }
    }
    /**
     * Kotlin runs initializers in order, so this must come before the init block that hands it to
     * the search field.
     */
    private val resultsAdapter: ResultsAdapter = ResultsAdapter(emptyList())

    /* """""""""""""""""""""""
     *      HISTORY
     * """"""""""""""""""""""*/
    private val context: Context = host.context
    private val hostGate = HostGate(host)

    /**
     * Loads saved history as JSON; with nothing saved, "[]" gives an empty list.
     */
    private var history: List<HistoryItem> = run {
        val text = AppUtils.readStringPref(context, SearchHistoryPrefKey, "[]")
        val type = object: TypeToken<ArrayList<HistoryItem>>() { }.type
        RWGson.gson.fromJson(text, type)
    }

    init {
        searchView.setBackgroundResource(R.color.white)
        searchView.setIconifiedByDefault(false)
        searchView.queryHint = searchView.context.getString(R.string.search_location)
        searchView.isSubmitButtonEnabled = false
        searchView.maxWidth = RWApp.getApp().resources.displayMetrics.widthPixels -
                searchView.context.resources.getDimensionPixelSize(R.dimen.planner_search_margin)


        // Gaining focus while the host is idle clears the query, which shows the defaults; losing
        // focus, or gaining it while the host is busy, drops focus.
        searchView.setOnQueryTextFocusChangeListener { _, hasFocus ->
            logging.Logger2.log("search focused: $hasFocus")
            if (hasFocus && !host.isTopContextBusy()) {
                clearQuery()
            }
            else {
                clearFocus()
            }
        }

        searchView.setOnQueryTextListener(this)
        // Returning true consumes the close event, so only focus is cleared.
        searchView.setOnCloseListener {
            clearFocus()
            true
        }

        val searchSource = searchView.findViewById<SearchView.SearchAutoComplete>(R.id.search_src_text)
        searchSource.setAdapter(resultsAdapter)
        searchSource.threshold = 0
    }

    // Remove duplicates and fix length
    private fun persistHistory(list: List<HistoryItem>) {
        val set = hashSetOf<String>()

        fun selectOrdinal(item: HistoryItem): Boolean = set.add(item.name)

        // set.add is false for a name already seen, so the first, newest copy stays: [X, Y, X, Z]
        // keeps [X, Y, Z], and at most six items are kept.
        val totalList = list.filter(::selectOrdinal).take(6)

        history = arrayListOf<HistoryItem>().also { it.addAll(totalList) }

        val text = RWGson.gson.toJson(history)
        AppUtils.writeStringPref(context, SearchHistoryPrefKey, text)
    }

    /**
     * Handler() binds to the looper of the thread that builds this object, and debounced searches
     * run there.
     */
    private val debounceHandler = Handler()

    /* """""""""""""""""""""""
     *      UI
     * """"""""""""""""""""""*/
    private fun showDefaultResults() {
        val items = mutableListOf<SearchItem>()
        items.add(CurrentLocationItem(context.getString(R.string.current_location)))
        if (Account.get().hasAccount) {
            items.add(HomeItem(context.getString(R.string.home)))
        }
        items.addAll(history)

        showResults(items)
    }

    private fun showPredictions(predictions: List<GoogleGeoAutocomplete.AutocompletePrediction>) {
        showResults(predictions.map { d -> PredictionItem(d.description, d.place_id) })
    }

    private fun showResults(items: List<SearchItem>) {
        resultsAdapter.setItems(items)
        resultsAdapter.notifyDataSetChanged()
    }

    /* """""""""""""""""""""""
     *      Search Behavior
     * """"""""""""""""""""""*/

    private var requestStamp: Long = -1
    private var sessionToken = UUID.randomUUID()

    fun releaseHost() {
        // After this, gated host calls are skipped; requests still in flight finish, but their
        // host actions are dropped.
        hostGate.release()
    }

    private fun debounceSearch(query: String) {
        // Each keystroke cancels the previous timer, so only text left unchanged for 250 ms sends
        // a request.
        debounceHandler.removeCallbacksAndMessages(null)
        debounceHandler.postDelayedAction(250) { fireGeocode(query) }
    }

    private fun fireGeocode(query: String) {
        logging.Logger2.log("firing GeocodeRequest")
        geocode(query)
    }

    /* """""""""""""""""""""""
     *      "static" definitions
     * """"""""""""""""""""""*/
    companion object {
        private const val SearchHistoryPrefKey = "com.evdetor.mobile.settings.SEARCH_HISTORY"
    }

}
