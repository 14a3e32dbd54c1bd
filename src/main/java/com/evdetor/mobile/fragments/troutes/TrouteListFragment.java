/*
 * Base list screen for routes, paging results from remote requests into the list held by the
 * action model. loadItems fetches the first page, and onAction asks for the next one while fewer
 * items are shown than the reported total. MyDataSync passes each finished request to
 * onRoutesLoaded or onRoutesError. Subclasses supply the request in fetchPage, the list type that
 * keys the persisted filter, and whether search, sort and offset paging apply. Search text and the
 * sort dialog both rebuild filterSpec and refresh, and a content observer active between onResume
 * and onPause reloads local adapter data when stored routes change.
 */
package com.evdetor.mobile.fragments.troutes;

import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import providers.Authorities;
import app.routes.remote.TrouteListRequest;
import app.selection.ActionListener;
import app.selection.TrouteClickListener;
import app.troute.actions.TrouteAction;
import app.troute.actions.UnpinTrouteAction;
import app.ui.Debouncer;
import logging.Logger2;

import com.evdetor.mobile.RWApp;
import com.evdetor.mobile.actions.Action;
import com.evdetor.mobile.activity.SegmentDetailActivity;
import com.evdetor.mobile.adapter.TrouteListAdapter;
import com.evdetor.mobile.core.async.AsyncRequestHandler;
import com.evdetor.mobile.dialog_fragment.NotifyingDialogFragment;
import com.evdetor.mobile.dialog_fragment.TrouteFilterSortDialogFragment;
import com.evdetor.mobile.fragments.BaseListFragment;
import com.evdetor.mobile.lib.database.TrouteFilterSpec;
import com.evdetor.mobile.lib.jobs.net.PagedResultsResponse;
import com.evdetor.mobile.lib.model.troutes.Troute;
import com.evdetor.mobile.lib.model.troutes.TrouteRemoteId;
import com.evdetor.mobile.lib.util.KotlinUtilsKt;
import com.evdetor.mobile.managers.TrouteActionMenu;

import kotlin.Unit;

import nl.snp.mobile.R;

import java.util.List;

public abstract class TrouteListFragment extends BaseListFragment<Troute>
        implements ActionListener, TrouteClickListener, SearchView.OnQueryTextListener{

    /**
     * Total reported by the last loaded page. onAction compares it with the shown count to decide
     * whether more pages exist, and it is kept across recreation through the saved state.
     */
    private int totalRoutes;

    private MenuItem searchMenuItem;
    private SearchView searchView;
    private Debouncer queryDebouncer;

    private TrouteListAdapter routeAdapter;

    /**
     * This is only a default until onCreate replaces it with the spec persisted for getListType().
     */
    protected TrouteFilterSpec filterSpec = new TrouteFilterSpec(TrouteFilterSpec.SortProperty.Id);

    private TrouteActionMenu menuManager;

    /**
     * Observer for action events: only an unpin whose result is ActiveJobs removes the route from
     * this list, and every other result is ignored. It returns Unit because the observer takes a
     * Kotlin function.
     */
    private Unit handleAction(Action.HandleResult result) {
        if (result.getAction() instanceof UnpinTrouteAction) {
            TrouteAction action = (UnpinTrouteAction) result.getAction();
            if (result instanceof Action.HandleResult.ActiveJobs) {
                removeItem(action.getTroute());
            }
        }
        return Unit.INSTANCE;
    }

    @Override
    public void onAction() {
        List<Troute> items = getActionModel().getItems();
        int currentlyShowing = items.size();
        // Skipping while a request is pending keeps repeated calls from requesting the same page
        // twice.
        if (currentlyShowing < totalRoutes && !hasPendingRequests()) {
            // With isCursorPaged true, the next page starts at the count shown (20 items give
            // "20"), and an empty list starts with null. Otherwise the start is the last item's id
            // from getPagingCursor, and nothing is fetched while the list is empty.
            if (isCursorPaged()) {
                if (currentlyShowing == 0) {
                    fetchPage(null, filterSpec);
                } else {
                    fetchPage(String.valueOf(currentlyShowing), filterSpec);
                }
            } else if (currentlyShowing > 0) {
                fetchPage(getPagingCursor(items.get(items.size() - 1)), filterSpec);
            }
            showLoading();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered with descendants, so changes under any route URI reach routesObserver.
        // onPause unregisters it, so updates arrive only while the fragment is resumed.
        RWApp.getApp().getContentResolver().registerContentObserver(Authorities.TROUTE_CONTENT_URI, true, routesObserver);
    }

    @Override
    public void onPause() {
        RWApp.getApp().getContentResolver().unregisterContentObserver(routesObserver);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("totalRoutes", totalRoutes);
    }

    @Override
    protected void setItems(List<? extends Troute> items) {
        // An empty list sets totalRoutes to the item count the action model holds before
        // super.setItems runs, overriding a total just stored by onRoutesLoaded.
        if (items.size() == 0) {
            totalRoutes = getActionModel().getItems().size();
        }
        super.setItems(items);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Typing in search does not refresh at once; onRefresh runs through the debouncer with a
        // 400 ms delay.
        queryDebouncer = new Debouncer().withDelay(400L).withAction(this::onRefresh);
        KotlinUtilsKt.observe(getActionHost().getActionEvents(), this, this::handleAction);
        menuManager = new TrouteActionMenu(requireContext(), getActionHost());
        // Overwrites the field default with the filter saved for this list type, so each subclass
        // keeps its own sort.
        filterSpec = TrouteFilterSpec.Companion.load(getListType());
        // Restores the total stored by onSaveInstanceState under the same key.
        if (savedInstanceState != null) {
            totalRoutes = savedInstanceState.getInt("totalRoutes");
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_troute_list, menu);

        // Sort and search items are removed from the inflated menu unless the subclass enables
        // them. The SearchView gets its listener only when search stays.
        if(!supportsSort()) {
            menu.removeItem(R.id.action_sort);
        }
        if(!supportsSearch()) {
            menu.removeItem(R.id.action_search);
        } else {
            searchMenuItem = menu.findItem(R.id.action_search);
            searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
            searchView.setOnQueryTextListener(this);
        }
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Every change builds a new spec that keeps the current sort and filters names with a Like
        // match on the typed text.
        filterSpec = new TrouteFilterSpec(
                filterSpec.getSortProperty(),
                filterSpec.getSortDirection(),
                query,
                TrouteFilterSpec.Constriction.Name,
                TrouteFilterSpec.ConstrictionType.Like);
        // queryDebouncer is created in onCreate, so it is null only for callbacks that arrive
        // before that.
        if(queryDebouncer != null){
            queryDebouncer.trigger();
        }
        return true;
    }

    @Override
    public void onPositiveClick(NotifyingDialogFragment fragment) {
        super.onPositiveClick(fragment);
        // The tag matches the one given to the dialog in onOptionsItemSelected. The chosen spec
        // replaces filterSpec, its sort is saved under the list type, and the list reloads.
        if ("trouteSortDialog".equals(fragment.getTag())) {
            TrouteFilterSortDialogFragment dialog = (TrouteFilterSortDialogFragment)fragment;
            filterSpec = dialog.filterSpec;
            filterSpec.persistSort(getListType());
            onRefresh();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch(item.getItemId()){
            case R.id.action_sort:
                TrouteFilterSortDialogFragment.newInstance(filterSpec, getTag()).show(getFragmentManager(), "trouteSortDialog");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onQueryTextSubmit(final String query) {
        // An empty submit collapses the search action view; any other text only clears focus from
        // the SearchView. Returning true marks the submit as handled, because filtering already
        // ran through onQueryTextChange.
        if(query == null || query.length() == 0){
            MenuItemCompat.collapseActionView(searchMenuItem);
        }
        else {
            searchView.clearFocus();
        }
        return true;
    }

    @Override
    protected void onItemSelected(Troute item) {
        // Segments open their detail screen using the remote id and name, and a segment without a
        // remote id is only logged. Every other type starts its own view intent.
        if(item.getType() == Troute.Type.Segment){
            TrouteRemoteId remoteId = item.getId();
            if( remoteId != null) {
                startActivity(SegmentDetailActivity.newIntent(remoteId.getValue(), item.getName()));
            }
            else{
                Logger2.warn("onThingClicked: Segment %s has a null remote id", item);
            }
        } else {
            requireActivity().startActivity(item.getViewIntent());
        }
    }

    @Override
    protected BaseAdapter createAdapter(List<? extends Troute> items) {
        // Kept in a field because routesObserver calls reloadLocalBits on it.
        routeAdapter = new TrouteListAdapter(getActivity(), items, this, this);
        return routeAdapter;
    }

    /**
     * Subclasses override this to act on a load before the base handling. The total is stored
     * before setItems runs, so the empty-list branch in setItems has the last word on totalRoutes.
     */
    protected void onRoutesLoaded(List<Troute> routes, int total){
        totalRoutes = total;
        setItems(routes);
    }

    protected void onRoutesError(){
        refreshView();
    }

    @Override
    protected void loadItems() {
        fetchPage(null, filterSpec);
    }

    @Override
    protected AsyncRequestHandler createAsyncJobs() {
        return new MyDataSync();
    }

    /**
     * Uses the remote id value of the last shown item as the paging start, or null when that item
     * has no remote id.
     */
    protected String getPagingCursor(Troute lastItem) {return lastItem.getId() != null ? lastItem.getId().getValue() : null; }
    protected abstract void fetchPage(String firstValue, TrouteFilterSpec filterSpec);
    protected abstract String getListType();
    /**
     * By default search and sort are off and paging goes through getPagingCursor; subclasses
     * override these as needed.
     */
    protected boolean supportsSort() { return false; }
    protected boolean supportsSearch() { return false; }
    protected boolean isCursorPaged() { return false; }

    protected TrouteActionMenu getMenuManager() { return menuManager; }

    @Override
    public void onTrouteClick(Troute troute, View anchorView) {
        getMenuManager().showMenu(anchorView, troute, false);
    }

    /**
     * Receives finished list requests: an error only refreshes the view, and success passes the
     * page results and the request's result count on to onRoutesLoaded.
     */
    protected class MyDataSync extends AsyncRequestHandler {
        public void onRequestError(TrouteListRequest request){
            onRoutesError();
        }
        public void onRequestOk(TrouteListRequest request){
            PagedResultsResponse<Troute> response = request.getResult2();
            onRoutesLoaded(response.getResults(), request.getResultCount());
        }
    }

    /**
     * The Handler is created on the thread that constructs the fragment, so onChange runs there.
     * Each change reloads the adapter's local data without a new remote request.
     */
    private ContentObserver routesObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            routeAdapter.reloadLocalBits();
        }
    };
}
