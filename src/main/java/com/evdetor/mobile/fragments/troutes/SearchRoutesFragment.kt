package com.evdetor.mobile.fragments.troutes

import com.evdetor.mobile.lib.database.TrouteFilterSpec
import nl.snp.mobile.R
import app.routes.remote.TrouteSearchRequest

class SearchRoutesFragment : TrouteListFragment() {

    override val emptyText: Int? get() = R.string.search_results_empty_text

    override fun fetchPage(query: String?, filterSpec: TrouteFilterSpec) {
        // With no arguments no request starts and the list is left as it is.
        arguments?.let { startRequest(TrouteSearchRequest(query, it)) }
    }

    override fun getListType(): String = "search"

    override val isCursorPaged: Boolean get() = true
}
