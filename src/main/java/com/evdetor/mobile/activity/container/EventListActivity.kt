/*
 * Hosts one EventListFragment that needs a signed-in account. Its view URI chooses the title, and
 * its organization segment is written into the launch intent, which this host also asks to have
 * its extras passed on.
 */
package com.evdetor.mobile.activity.container

import android.content.Intent
import androidx.fragment.app.Fragment
import app.track.ExtraKeys
import com.evdetor.mobile.activity.FragmentHostActivity
import com.evdetor.mobile.fragments.lists.EventListFragment
import nl.snp.mobile.R

class EventListActivity : FragmentHostActivity() {
    companion object {
        /**
         * Stores the value under the ORGANIZATION_ID key and returns the same intent, so a null
         * title still writes the key with a null value.
         */
        private fun Intent.putTitleExtra(title: String?) = apply {
            putExtra(ExtraKeys.ORGANIZATION_ID, title)
        }
    }

    private val fragment: Fragment = EventListFragment()
    override fun createFragment() = fragment


    override fun initViews() {
        getViewUri()?.also {
            // For a path like /organizations/42/events this gives R.string.events and "42". Any
            // other first segment, or none, gives R.string.my_events and null. getOrNull returns
            // null when the path is only /organizations.
            val (titleResId, titleString) = when (getViewUri()?.pathSegments?.firstOrNull()) {
                "organizations" -> Pair(R.string.events, it.pathSegments.getOrNull(1))
                else -> Pair(R.string.my_events, null)
            }
            setTitle(titleResId)
            intent.putTitleExtra(titleString)
        }
    }

    override fun shouldPassExtras() = true
    override fun requiresAccount() = true
}
