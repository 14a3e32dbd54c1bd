package com.evdetor.mobile.fragments.photos

import android.content.DialogInterface
import android.widget.GridView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import api.PasswordLoginRequest
import app.api.ServerRule
import com.evdetor.mobile.activity.FragmentHostActivity
import com.evdetor.mobile.activity.FullScreenPhotoActivity
import com.evdetor.mobile.activity.FullScreenPhotoViewModel
import com.google.gson.JsonObject
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

/** J29: More › Photos lists my photos from the server (PhotoListJob); a tap opens one full screen, where I delete it. */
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

        // The More menu's Photos row, signed in (NewDrawerItems).
        val intent = FragmentHostActivity.createIntent(PhotosGridFragment::class.java, bundleOf("PhotoGridFragment.IsOwned" to true))
        val host = Robolectric.buildActivity(FragmentHostActivity::class.java, intent).setup().get()
        val grid = host.findViewById<GridView>(R.id.grid)
        rule.waitUntil { grid.adapter?.count == 2 }
        grid.performItemClick(null, 1, 1)
        val photoIntent = shadowOf(host).nextStartedActivity
        assertEquals(FullScreenPhotoActivity::class.java.name, photoIntent.component?.className)

        val activity = Robolectric.buildActivity(FullScreenPhotoActivity::class.java, photoIntent).setup().get()
        rule.waitUntil { activity.supportActionBar?.title == activity.getString(R.string.n_of_n, 2, 2) }
        val shownId = ViewModelProvider(activity)[FullScreenPhotoViewModel::class.java].currentPhoto.value!!.photo.id
        activity.onOptionsItemSelected(RoboMenuItem(R.id.delete))
        rule.waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        rule.waitUntil { rule.server.store().list("photos").none { it.get("id").asString == shownId } }
        rule.waitUntil { activity.supportActionBar?.title == activity.getString(R.string.n_of_n, 1, 1) }
    }
}
