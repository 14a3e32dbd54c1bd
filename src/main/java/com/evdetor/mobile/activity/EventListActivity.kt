/*
 * Opens the routes screen for one event, either from an intent made by buildIntent or from an
 * opened URI. initViews copies the event id and an optional rsvp code from the URI into the
 * intent's extras, and shouldPassExtras lets those extras reach the fragment. Share requests go to
 * the routes fragment that is attached, or to the one created here.
 */
package com.evdetor.mobile.activity

import android.content.Intent
import androidx.fragment.app.Fragment
import com.evdetor.mobile.fragments.troutes.EventRoutesFragment
import com.evdetor.mobile.lib.model.events.EventRemoteId
import app.resources2.AppUtils
import app.track.ExtraKeys

class EventListActivity : FragmentHostActivity() {
    companion object {
        private fun Intent.putEventExtras(eventId: EventRemoteId, rsvpCode: String?) = apply {
            putExtra(ExtraKeys.EVENT_ID, eventId)
            putExtra(ExtraKeys.RSVP_CODE, rsvpCode)
        }

        fun buildIntent(eventId: EventRemoteId, rsvpCode: String? = null): Intent =
            AppUtils.newActivityIntent(EventListActivity::class.java).putEventExtras(eventId, rsvpCode)
    }

    private val fragment: Fragment = EventRoutesFragment()

    /**
     * For a path /x/123?rsvp_code=r, the segments are [x, 123], so the id comes from "123"; a
     * missing or unparseable segment leaves the extras unchanged.
     */
    override fun initViews() {
        // The event id is the second path segment of the opened URI
        val uri = getViewUri() ?: return
        val path = uri.pathSegments ?: return

        path.getOrNull(1)?.let { segment ->
            EventRemoteId.make(segment)?.let { id ->
                intent.putEventExtras(id, uri.getQueryParameter("rsvp_code"))
            }
        }
    }

    override fun createFragment() = fragment
    /**
     * Prefers the attached fragment, since after recreation the manager may hold a different
     * instance than this field.
     */
    override fun getShareIntent(forShare: Boolean): Intent? =
        (supportFragmentManager.fragments.filterIsInstance<EventRoutesFragment>().firstOrNull()
            ?: fragment as EventRoutesFragment).getShareIntent()
    override fun shouldPassExtras(): Boolean = true
    override fun requiresAccount(): Boolean = true
}
