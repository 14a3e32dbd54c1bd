/*
 * Gives route-show fragments the activity-scoped TrouteShowViewModel, and in onCreate passes this
 * fragment's actionHost to the view model's observeHost.
 */
package com.evdetor.mobile.fragments.troutes.trsp

import android.os.Bundle
import androidx.fragment.app.activityViewModels
import com.evdetor.mobile.activity.TrouteShowViewModel
import com.evdetor.mobile.fragments.BaseFragment

open class TrouteShowBaseFragment: BaseFragment() {
    protected val viewModel by activityViewModels<TrouteShowViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel.observeHost(actionHost)
    }
}
