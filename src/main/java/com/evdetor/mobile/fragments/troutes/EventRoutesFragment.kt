/*
 * Shows one event's header and its route list, with the data supplied by EventRoutesViewModel.
 * onCreate passes the action host and the event arguments to the view model, which starts the
 * request. onCreateView binds the event view and observes resultFlow: it toggles progress, fills
 * the list on success or reports an error, and rebuilds the options menu after every outcome. The
 * menu items depend on the loaded event and on the listed items, and selecting them starts a
 * download of all routes or leaves the event.
 */
package com.evdetor.mobile.fragments.troutes

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import app.resources2.AppUtils
import app.track.ExtraKeys
import app.troute.actions.DownloadTroutesAction
import app.ui.Outcome
import app.ui.binding.EventRoutesBinding
import com.evdetor.mobile.dialog_fragment.WebViewDialogFragment
import com.evdetor.mobile.fragments.ShareQrFragment
import com.evdetor.mobile.lib.database.TrouteFilterSpec
import com.evdetor.mobile.lib.model.events.EventRemoteId
import com.evdetor.mobile.lib.util.observe
import com.evdetor.mobile.lib.util.observeChannel
import com.evdetor.mobile.views.EventView
import logging.Logger2
import nl.snp.mobile.R

internal class EventRoutesFragment : TrouteListFragment() {
    /**
     * Non-null only between onCreateView and onDestroyView; outside that window eventView reads
     * null, so showEventDetails skips the header bind but still refreshes the list.
     */
    private var binding: EventRoutesBinding? = null
    private val viewModel: EventRoutesViewModel by viewModels()
    private var eventId: String? = null

    private val eventView: EventView?
        get() = binding?.eventView

    /**
     * Replaces the list contents with the event's routes, treating null routes as an empty list
     * with count 0, then invalidates the menu so remove_me and download_all reflect the new state.
     */
    private fun showEventDetails(result: EventRoutesViewModel.JoinResult) {
        eventView?.bind(result.event)

        val routes = result.event.routes ?: emptyList()
        clearItems()
        onRoutesLoaded(routes, routes.size)
        activity?.invalidateOptionsMenu()

        // The view model sets this only for fresh, non-cached responses, so a cached reload does
        // not reopen the dialog.
        if (result.userDetailsRequired) {
            // For origin O and event id 42, this yields O/events/42/user_details.
            val url = String.format("%1\$s/events/%2\$s/user_details",
                                    AppUtils.getServerOrigin(),
                                    result.event.id)
            WebViewDialogFragment.newInstance(url, true).show(parentFragmentManager, "EventUserDetailsDialog")
        }
    }

    fun getShareIntent(): Intent {
        // Falls back to eventId and the name "Event" while the view model has no successful
        // result.
        val id = viewModel.event?.id ?: eventId
        val name = viewModel.event?.safeName ?: "Event"
        val url = AppUtils.getServerOrigin() + String.format("/events/%1\$s", id)
        return ShareQrFragment.createShareIntent(
            url,
            getString(R.string.view_plus, name)
        )
    }

    override fun getEmptyTextResId(): Int? = R.string.event_empty
    override fun getLayoutResId(): Int = R.layout.fragment_event_list
    override fun supportsSort(): Boolean = false
    override fun getListType(): String = "eventsroutes"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.host.value = actionHost

        val args = arguments
        if (args != null) {
            // Without an EVENT_ID argument, eventArgs stays null and the view model never issues a
            // request; the case is only logged.
            val id = args.getParcelable<EventRemoteId>(ExtraKeys.EVENT_ID)
            if (id != null) {
                viewModel.eventArgs.value =
                        EventRoutesViewModel.EventArgs(id, args.getString(ExtraKeys.RSVP_CODE))
            }
        }

        if (viewModel.eventArgs.value == null) {
            Logger2.i("onCreate: no event id info found in arguments")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.fragment_event_routes, menu)

        val event = viewModel.event
        // remove_me stays only when an event is loaded and isParticipant is exactly true, so null
        // counts as not participating.
        if (event == null || event.isParticipant != true) {
            menu.removeItem(R.id.remove_me)
        }

        // Download all is offered only once actionModel.items holds routes.
        if (actionModel.items.isEmpty()) {
            menu.removeItem(R.id.download_all)
        }
    }

    /**
     * Ignores query and filterSpec; every page fetch from the base class re-runs the whole event
     * request.
     */
    override fun fetchPage(query: String?, filterSpec: TrouteFilterSpec) = viewModel.retryRequest()

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View {
        val b = EventRoutesBinding.inflate(inflater, container, false)
        binding = b

        // When the view model already holds a loaded event, the header is bound at once rather
        // than waiting for the next emission.
        val v = b.eventView
        val event = viewModel.event
        if (event != null) {
            v.bind(event)
        }
        // Observed with viewLifecycleOwner so that collection ends with the view, not with the
        // fragment.
        v.joinClicked.observeChannel(viewLifecycleOwner) {
            viewModel.join(actionHost)
        }
        // The initial null hides progress and does nothing else, Empty marks a request in flight,
        // Success fills the list and Failure goes to the base error handling.
        viewModel.resultFlow.observe(viewLifecycleOwner) {
            when (it) {
                is Outcome.Empty -> showProgress()
                else -> hideProgress()
            }
            when (it) {
                is Outcome.Success -> showEventDetails(it.value)
                is Outcome.Failure -> onRoutesError()
                else -> Unit
            }
            activity?.invalidateOptionsMenu()
        }

        return b.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the reference so that the fragment, which outlives its view, does not keep the
        // destroyed view hierarchy.
        binding = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Handled items return true; any other item falls through to the base class.
            R.id.download_all -> DownloadTroutesAction(actionHost, actionModel.items).start()
            R.id.remove_me -> viewModel.leave(actionHost)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }
}
