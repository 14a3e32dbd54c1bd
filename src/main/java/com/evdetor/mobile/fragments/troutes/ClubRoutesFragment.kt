/*
 * Lists routes fetched from the URI passed in the fragment arguments, sending each page request
 * with the current query and filter spec through the base list fragment.
 */
package com.evdetor.mobile.fragments.troutes

import android.net.Uri
import com.evdetor.mobile.lib.database.TrouteFilterSpec
import com.evdetor.mobile.lib.jobs.net.troutes.TrouteUriRequest
import com.evdetor.mobile.lib.model.experiences.Experience
import nl.snp.mobile.R

class ClubRoutesFragment : TrouteListFragment() {

    override fun getEmptyTextResId(): Int? = R.string.club_routes_empty

    /**
     * Parsed lazily on first access, so the arguments must hold "uri" before any page is fetched.
     */
    val uri: Uri by lazy { Uri.parse(requireArguments().getString("uri")) }

    fun requiresExperience() = Experience.active()

    override fun getListType(): String = "routes"

    override fun fetchPage(query: String?, filterSpec: TrouteFilterSpec) {
        sendRequest(TrouteUriRequest(uri, query, filterSpec))
    }

    companion object
}
