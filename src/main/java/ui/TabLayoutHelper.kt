package ui

import com.google.android.material.tabs.TabLayout

/**
 * Sets up a page's tab strip before its tabs are added: the tabs share the strip's width evenly
 * (fixed mode, fill gravity), so a few tabs fill the screen instead of bunching at the start.
 */
class TabLayoutHelper(tabs: TabLayout) {
    init {
        tabs.tabMode = TabLayout.MODE_FIXED
        tabs.tabGravity = TabLayout.GRAVITY_FILL
    }
}
