/*
 * Lists route search results, building each page request from the query and the fragment
 * arguments, with cursor paging; without arguments no request is sent.
 */
package com.evdetor.mobile.fragments.troutes

import com.evdetor.mobile.lib.database.TrouteFilterSpec
import nl.snp.mobile.R
import app.routes.remote.TrouteSearchRequest

class SearchRoutesFragment : TrouteListFragment() {

    override fun getEmptyTextResId(): Int? = R.string.search_results_empty_text

    override fun fetchPage(query: String?, filterSpec: TrouteFilterSpec) {
        arguments?.let { sendRequest(TrouteSearchRequest(query, it)) }
    }

    override fun getListType(): String = "search"

    override fun isCursorPaged(): Boolean = true
}
