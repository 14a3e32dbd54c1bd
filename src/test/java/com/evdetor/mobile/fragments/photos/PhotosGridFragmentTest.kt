/*
 * Tests two photo flows against the test server. The first opens More › Photos from the Dash and
 * checks that two seeded photos appear as square tiles with their captions. It then opens the
 * second photo full screen, uses Share and Delete, and waits until the server drops the photo and
 * the pager title falls from n_of_n 2, 2 to 1, 1. The second flow attaches two photos to a route,
 * opens the route's page by link, taps the first photo in its strip and sets it as the cover. Both
 * flows read the shown photo's id from FullScreenPhotoViewModel.
 */
package com.evdetor.mobile.fragments.photos

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.GridView
import androidx.appcompat.app.AlertDialog
import android.widget.RadioGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import api.PasswordLoginRequest
import app.api.ServerRule
import com.evdetor.mobile.activity.FragmentHostActivity
import com.evdetor.mobile.activity.FullScreenPhotoActivity
import com.evdetor.mobile.activity.FullScreenPhotoViewModel
import com.evdetor.mobile.activity.TrouteShowActivity
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.activity.RWGPSDashActivity
import com.evdetor.mobile.model.DrawerItem
import com.evdetor.mobile.views.DrawerItemsView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

/** J29: More › Photos lists my photos from the server (PhotoListJob); a tap opens one full screen, which offers Share
 * and where I delete it;
 * a photo of my route, opened from its page, becomes the route's cover. */
@RunWith(RobolectricTestRunner::class)
class PhotosGridFragmentTest {
    @get:Rule val rule = ServerRule()

    @Test
    fun listsOpensAndDeletesAPhoto() {
        val ann = rule.server.store().signUp("ann@example.org", "secret12", "Ann")
        PasswordLoginRequest("ann@example.org", "secret12").doWork()
        for (caption in listOf("Dunes", "Pier")) {
            rule.server.store().add("photos", JsonObject().apply { addProperty("caption", caption) }, ann.id)
        }

        // The More menu's Photos row, signed in.
        val dash = Robolectric.buildActivity(RWGPSDashActivity::class.java).setup().get()
        dash.findViewById<RadioGroup>(R.id.bottom_navigation).check(R.id.more)
        AppHost.idle()
        val rows = dash.findViewById<DrawerItemsView>(R.id.menu_items)
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { (it.tag as DrawerItem).title == dash.getString(R.string.photos) }.performClick()
        // The Photos row starts FragmentHostActivity, whose intent is replayed here to build the
        // grid's host.
        val host = Robolectric.buildActivity(FragmentHostActivity::class.java, shadowOf(dash).nextStartedActivity).setup().get()
        val grid = host.findViewById<GridView>(R.id.grid)
        // Waiting for exactly 2 ends once both seeded photos are in the adapter.
        rule.waitUntil { grid.adapter?.count == 2 }
        // Square cells at the tile size the adapter loads its photos at, each caption over its photo.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 1080, 1920)
        val tile = host.resources.getDimensionPixelSize(R.dimen.grid_view_tile_size)
        assertEquals(listOf(tile, tile), listOf(grid.getChildAt(0).width, grid.getChildAt(0).height))
        assertEquals(setOf("Dunes", "Pier"), AppHost.texts(grid).toSet())
        // Position and id 1 pick the second photo, so the full screen should open at 2 of 2.
        grid.performItemClick(null, 1, 1)
        val photoIntent = shadowOf(host).nextStartedActivity
        assertEquals(FullScreenPhotoActivity::class.java.name, photoIntent.component?.className)

        val activity = Robolectric.buildActivity(FullScreenPhotoActivity::class.java, photoIntent).setup().get()
        // The title confirms that the pager opened at the clicked photo and counts both photos.
        rule.waitUntil { activity.supportActionBar?.title == activity.getString(R.string.n_of_n, 2, 2) }
        // The id is read before the delete so that the server check below can look for it.
        val shownId = ViewModelProvider(activity)[FullScreenPhotoViewModel::class.java].currentPhoto.value!!.photo.id
        // A click on the page itself (outside the photo: its caption, or a click from the keyboard) goes full screen.
        activity.findViewById<ViewPager>(R.id.photo_pager).getChildAt(0).performClick()
        // The action bar hiding shows that the page click reached the full-screen toggle.
        rule.waitUntil { activity.supportActionBar?.isShowing == false }
        // Building the options menu into a RoboMenu lets the test read Share's visibility
        // directly.
        val menu = RoboMenu(activity).also { activity.onCreateOptionsMenu(it) }
        assertTrue(menu.findItem(R.id.share).isVisible)
        shadowOf(activity).clickMenuItem(R.id.share)
        // Share starts a chooser intent rather than a specific app.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        activity.onOptionsItemSelected(RoboMenuItem(R.id.delete))
        // Delete asks for confirmation first, and the positive button of that AlertDialog confirms
        // it.
        rule.waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        rule.waitUntil { rule.server.store().list("photos").none { it.get("id").asString == shownId } }
        // After the delete, the pager counts one photo.
        rule.waitUntil { activity.supportActionBar?.title == activity.getString(R.string.n_of_n, 1, 1) }
    }

    @Test
    fun setsMyRoutesCover() {
        val ann = rule.server.store().signUp("ann@example.org", "secret12", "Ann")
        PasswordLoginRequest("ann@example.org", "secret12").doWork()
        // The route's id is kept as a string, the form used in the link and in the cover
        // comparison.
        val id = rule.server.store().add("routes", JsonObject().apply { addProperty("name", "Coast loop") }, ann.id).get("id").asString
        // The route lists its photos' ids, as the server keeps them for its uploads.
        val photoIds = JsonArray()
        for (caption in listOf("Dunes", "Pier")) {
            photoIds.add(rule.server.store().add("photos", JsonObject().apply {
                addProperty("parent_type", "route"); addProperty("parent_id", id); addProperty("caption", caption)
            }, ann.id).get("id"))
        }
        // photo_ids is set on the stored route only after the photos exist, because their ids come
        // from the store.
        rule.server.store().get("routes", id).add("photo_ids", photoIds)

        // A photo tapped on my route's page opens full screen with Set cover.
        val page = Robolectric.buildActivity(TrouteShowActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("rwgps://app/routes/$id")))
            .setup().get()
        val strip = page.findViewById<RecyclerView>(R.id.v_landing_photos)
        // The strip's first holder exists only once the route's photos have loaded and been bound.
        rule.waitUntil { strip.findViewHolderForAdapterPosition(0) != null }
        strip.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val activity = Robolectric.buildActivity(FullScreenPhotoActivity::class.java, shadowOf(page).nextStartedActivity).setup().get()
        val model = ViewModelProvider(activity)[FullScreenPhotoViewModel::class.java]
        // Set cover is selected only after menuOptions reports it as shown.
        rule.waitUntil { model.menuOptions.value.showSetCover }
        val shownId = model.currentPhoto.value!!.photo.id
        activity.onOptionsItemSelected(RoboMenuItem(R.id.set_cover))
        // The cover is checked on the server through highlighted_photo_id, compared with the id of
        // the photo on screen.
        rule.waitUntil { rule.server.store().get("routes", id).get("highlighted_photo_id")?.asString == shownId }
    }
}
