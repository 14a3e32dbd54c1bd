/*
 * A Robolectric test that binds the sync services through LibraryHost, opens the Dash's Library
 * and walks its tab strip. It checks the tab labels and that Rides is current at first. It then
 * selects each tab and checks both getCurrentTab and the class of the fragment in the content
 * container. Its own server is stopped in finally.
 */
package com.evdetor.mobile.fragments.troutes

import app.library.empty.OfflineTroutesFragment
import app.library.empty.RideLibraryFragment
import app.library.empty.RouteLibraryFragment
import com.evdetor.mobile.AppHost
import com.google.android.material.tabs.TabLayout
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J17: the Dash Library tab shows Rides/Routes/Pinned/Offline, and each tab swaps in its list. */
@RunWith(RobolectricTestRunner::class)
class LibraryFragmentTest {
    @Test
    fun libraryTabsSwapTheirLists() {
        val server = AppHost.startServer()
        try {
            LibraryHost.bindSyncServices()
            val (activity, library) = LibraryHost.openLibrary()
            val tabs = library.requireView().findViewById<TabLayout>(R.id.tabs)
            assertEquals(listOf("Rides", "Routes", "Pinned", "Offline"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
            assertEquals(LibraryFragment.Tabs.RIDES, library.getCurrentTab())

            val expected = listOf(RideLibraryFragment::class, RouteLibraryFragment::class, PinnedTroutesFragment::class, OfflineTroutesFragment::class)
            // Going from 3 down to 0 means each select changes the tab, ending back on Rides; the
            // index i links the tab position, the Tabs enum order and the expected list.
            for (i in 3 downTo 0) {
                tabs.getTabAt(i)!!.select()
                AppHost.idle()
                assertEquals(LibraryFragment.Tabs.values()[i], library.getCurrentTab())
                assertEquals(expected[i], library.childFragmentManager.findFragmentById(R.id.v_fragment_content)!!::class)
            }
        } finally {
            server.stop()
        }
    }
}
