/*
 * Screen that shows ClubRoutesFragment, handing it the launch intent's data URI.
 */
package com.evdetor.mobile.activity

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.evdetor.mobile.fragments.troutes.ClubRoutesFragment
import nl.snp.mobile.R

/**
 * Front end for viewing a Routes feed.
 */
class RouteListActivity : FragmentHostActivity() {
    override fun initViews() {
        super.initViews()
        setTitle(R.string.routes)
    }

    /**
     * "uri" holds the intent's data URI as a string, or null when the activity was started without
     * data.
     */
    fun buildArgs(): Bundle {
        val args = Bundle(1)

        args.putString("uri", intent?.data?.toString())

        return args
    }

    override fun createFragment(): Fragment = ClubRoutesFragment().also { f ->
        f.setArguments(buildArgs())
    }
}
