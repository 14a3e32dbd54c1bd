/*
 * Lists one user's trips with search and sort; each page is fetched by sending a TripQuery built
 * from the sync token, the user id and the filter.
 */
package com.evdetor.mobile.fragments.troutes

import app.routes.remote.TripQuery
import app.selection.Labeled
import com.evdetor.mobile.lib.database.TrouteFilterSpec
import com.evdetor.mobile.lib.model.Account
import nl.snp.mobile.R

class UsersTripsFragment : TrouteListFragment() {
    /**
     * The activity's label if it implements Labeled and has one, otherwise the signed-in account's
     * id; fixed at first use.
     */
    private val userId by lazy {
        (activity as? Labeled)?.label
            ?: Account.get().id
    }

    override fun getEmptyTextResId() = R.string.user_trips_empty_text
    override fun supportsSearch() = true
    override fun supportsSort() = true
    override fun getListType() = "usertrips"
    override fun fetchPage(currentSync: String?, filterSpec: TrouteFilterSpec) { sendRequest(TripQuery(currentSync, userId, filterSpec)) }
}
