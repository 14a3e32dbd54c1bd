/*
 * Hosts a new OrgListFragment and reports that it needs a signed-in account.
 */
package com.evdetor.mobile.activity.container

import androidx.fragment.app.Fragment
import com.evdetor.mobile.activity.FragmentHostActivity
import com.evdetor.mobile.fragments.lists.OrgListFragment

class MyOrgsActivity : FragmentHostActivity() {
    override fun createFragment(): Fragment = OrgListFragment()
    override fun requiresAccount() = true
}
