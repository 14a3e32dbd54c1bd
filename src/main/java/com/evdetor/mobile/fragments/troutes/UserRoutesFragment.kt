/*
 * Lists one user's routes with search and sort enabled, requesting each page by query, user id and
 * filter spec.
 */
package com.evdetor.mobile.fragments.troutes

import com.evdetor.mobile.lib.database.TrouteFilterSpec
import com.evdetor.mobile.lib.model.Account
import nl.snp.mobile.R
import app.routes.remote.RouteQuery
import app.selection.Labeled

class UserRoutesFragment : TrouteListFragment() {

    override fun getEmptyTextResId(): Int? = R.string.user_routes_empty_text

    /**
     * Uses the hosting activity's label when it implements Labeled, otherwise the signed-in
     * account id; resolved once, then kept.
     */
    private val userId by lazy { (activity as? Labeled)?.label ?: Account.get().id }

    override fun supportsSearch(): Boolean {
        return true
    }

    override fun supportsSort(): Boolean {
        return true
    }

    override fun getListType(): String = "userroutes"

    override fun fetchPage(query: String?, filterSpec: TrouteFilterSpec) {
        sendRequest(RouteQuery(query, userId, filterSpec))
    }
}
