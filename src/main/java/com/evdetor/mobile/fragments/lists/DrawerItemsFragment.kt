/*
 * Shows the navigation drawer's item list and routes taps on its items. onCreateView inflates the
 * layout into rootView, which findItemsView searches, so the other callbacks do nothing until it
 * exists. onResume rebuilds the items from a parcelable generator in the arguments. onStart
 * refreshes every row, and account changes observed from onCreate refresh only the profile rows.
 */
package com.evdetor.mobile.fragments.lists

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evdetor.mobile.activity.FragmentHostActivity
import com.evdetor.mobile.activity.RWAppCompatActivity
import com.evdetor.mobile.activity.RWGPSDashActivity
import com.evdetor.mobile.dialog_fragment.LoginRequiredDialogFragment
import com.evdetor.mobile.fragments.BaseFragment
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.util.observe
import com.evdetor.mobile.model.DrawerItem
import com.evdetor.mobile.model.DrawerItemsGenerator
import com.evdetor.mobile.views.DrawerItemsView
import nl.snp.mobile.R

class DrawerItemsFragment : BaseFragment(), DrawerItemsView.OnItemClickListener {
    companion object

    private var rootView: View? = null

    /**
     * Shows the login-required dialog with the item's subtitle text; an item without subtitleRes
     * gets no dialog, so the tap does nothing.
     */
    private fun showItemDialog(item: DrawerItem) {
        item.subtitleRes?.let {
            LoginRequiredDialogFragment.show(it, parentFragmentManager)
        }
    }

    override fun onResume() {
        super.onResume()

        findItemsView()?.let { itemsView ->
            itemsView.listener = this

            // Without an activity or a generator the list is emptied
            val items = activity?.let { act ->
                val generator = arguments?.getParcelable<DrawerItemsGenerator>("DrawerItemFragment.ItemsGenerator")
                generator?.createItems(act)
            } ?: ArrayList()
            itemsView.items = items
        }
    }

    override fun onStart() {
        super.onStart()
        findItemsView()?.refreshAllRows()
    }

    override fun onItemClick(item: DrawerItem) {
        val intent = item.intent
        val targetClass = item.targetClass
        // The order of checks matters: an item flagged closeDrawer, tapped with no account, gets
        // the dialog even if it also has an intent or target class. Otherwise an intent wins over
        // a target class.
        if (item.closeDrawer && !Account.get().hasAccount) {
            showItemDialog(item)
        } else if (intent != null) {
            startActivity(intent)
        } else if (targetClass != null) {
            FragmentHostActivity.start(requireActivity(), targetClass, item.extras, item.title)
        } else if (item.title == getString(R.string.logout)) {
            (activity as? RWAppCompatActivity)?.logout()
        }
    }

    /**
     * Only true when the drawer is hosted by the dash activity.
     */
    override fun isRideInProgressEnabled(): Boolean = activity is RWGPSDashActivity


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // observe is tied to this fragment, and findItemsView returns null before the view exists,
        // so early account changes are ignored.
        Account.observable.observe(this) { findItemsView()?.refreshProfileRows() }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_drawer_items, container, false)
        return rootView
    }

    private fun findItemsView() = rootView?.findViewById<DrawerItemsView>(R.id.menu_items)
}
