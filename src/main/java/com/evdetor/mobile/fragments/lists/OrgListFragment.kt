/*
 * Lists the signed-in user's clubs and opens a tapped club's app home page through a view intent.
 * loadItems sends a UserClubsRequest, and its outcome reaches the MyDataSync handler: an error
 * refreshes the view, and success passes the page of results to setItems.
 */
package com.evdetor.mobile.fragments.lists

import android.net.Uri
import android.widget.BaseAdapter
import app.resources2.AppUtils
import app.ui.list.ClubAdapter
import com.evdetor.mobile.core.async.AsyncRequestHandler
import com.evdetor.mobile.fragments.BaseListFragment
import com.evdetor.mobile.lib.jobs.net.PagedResultsResponse
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.Club
import clubs.UserClubsRequest
import nl.snp.mobile.R

class OrgListFragment : BaseListFragment<Club>() {
    override fun onItemSelected(thing: Club) {
        // The browser target is viewUrl with /app_home appended, while the plain viewUrl rides
        // along as the share extra.
        val intent = AppUtils.newUriViewIntent(Uri.parse("${thing.viewUrl}/app_home"))
                .putExtra("ShareQRFragment.URI", thing.viewUrl)
        startActivity(intent)
    }

    override fun createAsyncJobs(): AsyncRequestHandler = MyDataSync()

    override fun loadItems() {
        sendRequest(UserClubsRequest(Account.get().id))
    }

    override fun getEmptyTextResId(): Int? = R.string.none

    override fun createAdapter(things: List<Club>): BaseAdapter {
        return ClubAdapter(requireActivity(), things)
    }

    private inner class MyDataSync : AsyncRequestHandler() {
        fun onRequestError(r: UserClubsRequest) {
            refreshView()
        }

        fun onRequestOk(r: UserClubsRequest) {
            // A null response or null results returns without setItems or refreshView, so the list
            // shown stays as it was.
            val clubs = (r.result2 as PagedResultsResponse<Club>?)?.results ?: return
            setItems(clubs)
        }
    }
}
