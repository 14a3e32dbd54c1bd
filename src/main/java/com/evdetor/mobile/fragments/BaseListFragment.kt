/*
 * Provides a generic list screen whose items live in a ThingListViewModel, so they survive the
 * fragment's view being rebuilt. Subclasses supply the adapter, the async handler and loadItems,
 * and report results through setItems. Every change to the list goes through the view model's list
 * and then notifyAdapterChanged. onRefresh clears the list and reloads it, and onResume calls it
 * only when the list is empty and no request is pending. The async handler is created once in
 * onCreate, registered in onResume and unregistered in onPause.
 */
package com.evdetor.mobile.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.core.view.ViewCompat
import androidx.fragment.app.viewModels
import com.evdetor.mobile.core.async.AsyncRequestHandler
import com.evdetor.mobile.core.async.jobs.RWAsyncJob
import com.evdetor.mobile.lib.util.toVisibility
import nl.snp.mobile.R

abstract class BaseListFragment<ThingType> : BaseFragment(), AdapterView.OnItemClickListener {
    protected var listView: ListView? = null
    /**
     * Wraps the view model's list itself, so list changes show up once notifyAdapterChanged runs;
     * stays null unless createAdapter is overridden.
     */
    private var adapter: BaseAdapter? = null
    private var emptyContainer: ViewGroup? = null
    /**
     * Null unless createAsyncJobs is overridden; every use is null-safe, so requests are then
     * dropped and hasPendingRequests reports false.
     */
    private var asyncJobs: AsyncRequestHandler? = null
    protected val actionModel by viewModels<ThingListViewModel<ThingType>>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Rebuilt on each view creation over the same retained list, so items loaded before a
        // rotation appear at once.
        adapter = createAdapter(actionModel.items)
        val listView = view.findViewById<ListView>(R.id.list)
        listView.adapter = adapter
        listView.onItemClickListener = this
        ViewCompat.setNestedScrollingEnabled(listView, true)
        this.listView = listView
        // view is already set here because onViewCreated runs after onCreateView returns;
        // updateEmptyText also runs when no container is found, and it accepts null.
        emptyContainer = findEmptyContainer().apply {
            updateEmptyText(this)
        }
    }

    @StringRes
    protected open fun getEmptyTextResId(): Int? {
        return null
    }

    protected open fun updateEmptyText(emptyContainer: ViewGroup?) {
        getEmptyTextResId()?.let { textId ->
            emptyContainer?.findViewById<TextView>(R.id.text)?.setText(textId)
        }
    }

    @LayoutRes
    protected open fun getLayoutResId(): Int {
        return R.layout.fragment_list_with_empty
    }

    protected open fun createAsyncJobs(): AsyncRequestHandler? {
        return null
    }

    protected open fun createAdapter(things: List<ThingType>): BaseAdapter? {
        return null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(getLayoutResId(), container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        asyncJobs = createAsyncJobs()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops view references after the view is destroyed, while the fragment and its retained
        // items remain.
        listView = null
        emptyContainer = null
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // Click positions include header rows, so with one header a click at position 3 maps to
        // items[2].
        onItemSelected(actionModel.items[position - (parent as ListView).headerViewsCount])
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.refresh) {
            onRefresh()
            return true
        } else {
            return super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        asyncJobs?.unRegister(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        asyncJobs?.register(javaClass.name)

        // Trigger a refresh if we have no items (will load the items in a ViewModel-safe way)
        // ...and we have no pending requests (if we have an existing listener, and therefore no items were loaded, there might be a request in progress)
        if (actionModel.items.isEmpty() && !hasPendingRequests())
            onRefresh()
    }

    protected open fun hasPendingRequests(): Boolean {
        return asyncJobs?.hasRequests() == true
    }

    protected abstract fun loadItems()

    protected fun sendRequest(thisJob: RWAsyncJob) {
        asyncJobs?.doRequest(thisJob)
    }

    protected open fun clearItems() {
        actionModel.items.clear()
        notifyAdapterChanged()
    }

    protected open fun setItems(newThings: List<ThingType>) {
        hideLoading()
        // Appends rather than replaces; a fresh load goes through onRefresh, which clears first.
        actionModel.items += newThings
        notifyAdapterChanged()
        // Visibility comes from whether the list is still empty after the append.
        emptyContainer?.visibility = actionModel.items.isEmpty().toVisibility()
    }

    fun removeItem(thing: ThingType): Boolean {
        val removed = actionModel.items.remove(thing)
        if (removed) {
            notifyAdapterChanged()
        }
        return removed
    }

    protected open fun onItemSelected(thing: ThingType) {

    }

    override fun onRefresh() {
        // Clearing before loadItems keeps the appended results from duplicating earlier items.
        clearItems()
        loadItems()
    }

    /**
     * Looks up R.id.empty in the inflated view, which exists in the default layout; overriding
     * layouts must supply it or override this.
     */
    protected open fun findEmptyContainer(): ViewGroup? {
        return view?.findViewById(R.id.empty)
    }

    protected fun getEmptyContainer(): ViewGroup? {
        return emptyContainer
    }

    protected fun refreshView() {
        hideLoading()
    }

    protected fun notifyAdapterChanged() {
        adapter?.notifyDataSetChanged()
    }
}
