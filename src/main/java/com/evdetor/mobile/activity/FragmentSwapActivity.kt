/*
 * Base activity that shows one fragment at a time in a container and swaps fragments by tag. The
 * current fragment is hidden and removed. Then the fragment with the target tag is reattached if
 * its arguments match, or a new one is created from the class. Each swap is committed at once and
 * logged as an analytics event. Fragments implementing Refreshable can be asked to reload.
 */
package com.evdetor.mobile.activity

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.evdetor.mobile.RWApp
import logging.Logger2
import nl.snp.mobile.R

abstract class FragmentSwapActivity : RWAppCompatActivity() {
    interface Refreshable {
        fun refresh()
    }

    protected open val containerId = R.id.v_fragment_content

    /**
     * Matches when both bundles hold the same keys with equal values, and a null old bundle
     * matches only an empty new one. For example, {id=1} against null gives false, while {}
     * against null gives true.
     */
    private fun bundlesMatch(newBundle: Bundle, oldBundle: Bundle?): Boolean {
        if (oldBundle == null) {
            return newBundle.size() == 0
        }

        if (newBundle.size() != oldBundle.size()) {
            return false
        }

        if (oldBundle.keySet() != newBundle.keySet()) {
            return false
        }

        for (key in newBundle.keySet()) {
            if (oldBundle.get(key) != newBundle.get(key)) return false
        }

        return true
    }

    open fun swapFragment(fragmentClass: Class<*>?, args: Bundle?, tag: String? = null) {
        // Without a tag, the class name serves as the tag, so each class keeps one instance; with
        // neither, every call shares the fallback tag.
        val theTag = tag ?: fragmentClass?.name ?: "TAG"
        val fm = supportFragmentManager

        if (fm.isDestroyed) {
            Logger2.warn("swapFragment: Fragment manager is destroyed, bailing")
            return
        }

        val foundFragment = fm.findFragmentByTag(theTag)
        val currentFragment = this.currentFragment

        // Asking for the fragment already shown does nothing and logs no analytics event.
        if (currentFragment != null && foundFragment != null && currentFragment === foundFragment) {
            return // no change
        }

        var addExisting = false
        val fragmentTransaction = fm.beginTransaction()
        if (currentFragment != null) {
            currentFragment.setUserVisibleHint(false)
            currentFragment.setMenuVisibility(false)
            fragmentTransaction.remove(currentFragment)
        }
        if (foundFragment != null) {
            val oldArgs = foundFragment.getArguments()

            // A found fragment is reused only when its arguments equal the requested ones or both
            // are absent; otherwise a new instance is added under the same tag.
            if (oldArgs != null) {
                addExisting = bundlesMatch(oldArgs, args)
            } else if (args == null) {
                addExisting = true
            }

            if (addExisting) {
                fragmentTransaction.attach(foundFragment)
                foundFragment.setUserVisibleHint(true)
                foundFragment.setMenuVisibility(true)
            }
        }
        // With a null class and no reusable fragment, the container is left empty after the
        // removal.
        if (!addExisting && fragmentClass != null) {
            val newFrag = Fragment.instantiate(this, fragmentClass.name, args)
            fragmentTransaction.add(containerId, newFrag, theTag)
        }
        // State loss is allowed so swaps still commit after state is saved. Pending transactions
        // run immediately, so currentFragment reflects the swap when this returns.
        fragmentTransaction.commitAllowingStateLoss()
        fm.executePendingTransactions()

        val bundle = Bundle(1)
        bundle.putString("action", "drawer_select")
        bundle.putString("which", fragmentClass?.name ?: "Unknown")
        RWApp.getApp().getAnalytics().logEvent("ui_action", bundle)
    }

    protected val currentFragment: Fragment?
        get() = supportFragmentManager.findFragmentById(containerId)?.takeIf { !it.isRemoving }

    protected fun refreshCurrentFragment() {
        val frag = supportFragmentManager.findFragmentById(containerId)
        if (frag is FragmentSwapActivity.Refreshable) {
            frag.refresh()
        }
    }
}
