/*
 * Lists the events of an organization, or of the signed-in user when the arguments hold no
 * organization id, and opens the tapped event. loadItems sends an EventsRequest through the base
 * list fragment. The handler from createAsyncJobs then gets the outcome: success flattens the
 * grouped response into one list, and an error only refreshes the view.
 */
package com.evdetor.mobile.fragments.lists

import android.widget.BaseAdapter
import app.track.ExtraKeys
import app.ui.list.EventAdapter
import com.evdetor.mobile.activity.EventListActivity
import com.evdetor.mobile.core.async.AsyncRequestHandler
import com.evdetor.mobile.fragments.BaseListFragment
import com.evdetor.mobile.lib.jobs.net.events.EventsRequest
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.events.Event
import logging.Logger2
import nl.snp.mobile.R

class EventListFragment : BaseListFragment<Event>() {
    override fun onItemSelected(thing: Event) {
        val eventId = thing.id
        if (eventId != null) {
            startActivity(EventListActivity.buildIntent(eventId))
        } else {
            // A row without an id cannot be opened, so the tap is only logged.
            Logger2.warn("onThingClicked: event has no id ($thing)")
        }
    }

    override fun createAsyncJobs(): AsyncRequestHandler = MyDataSync()

    override fun loadItems() {
        val organizationId = arguments?.getString(ExtraKeys.ORGANIZATION_ID)
        if (organizationId != null) {
            sendRequest(EventsRequest(organizationId, EventsRequest.Type.Organization))
        } else {
            val account = Account.get()
            sendRequest(EventsRequest(account.id, EventsRequest.Type.User))
        }
    }

    override fun getEmptyTextResId() = R.string.none

    override fun createAdapter(things: List<Event>): BaseAdapter {
        return EventAdapter(requireActivity(), things)
    }

    private inner class MyDataSync : AsyncRequestHandler() {
        fun onRequestOk(r: EventsRequest) {
            // 10 is only the starting capacity; the list grows as needed.
            val eventList = ArrayList<Event>(10)
            val resp = r.result2
            val groups = resp?.groups
            // A null response or null groups still calls setItems, with an empty list.
            if (groups != null) {
                for (group in groups) {
                    if (!group.items.isEmpty()) {
                        // A header row holding only the group name and a true flag goes before
                        // each group's items. Groups A(2 items), B(0) and C(1) give [A, a1, a2, C,
                        // c1], with no header for empty B.
                        val e = Event(null, group.name, null, null, null, null, true, null, null, null, null, null, null, null, null)
                        eventList.add(e)
                        eventList.addAll(group.items)
                    }
                }
            }
            setItems(eventList)
        }

        fun onRequestError(r: EventsRequest) {
            refreshView()
        }
    }
}
