/*
 * Drives the route page's edit flow end to end. A trip is stored on the rule's server for the
 * signed-in user, and its page is opened from a deep link. The menu's edit entry starts the save
 * screen for a result. That screen's name and visibility are changed and saved, and the trip in
 * the server store is checked. The save screen's result is then passed back to the page, which
 * must reload and show the new name.
 */
package app.troute.actions

import android.content.Intent
import android.net.Uri
import android.view.View
import app.api.ServerRule
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.activity.TripSaveActivity
import com.evdetor.mobile.activity.TrouteShowActivity
import com.evdetor.mobile.dialog_fragment.UserActionsDialogFragment
import com.evdetor.mobile.fragments.maps.MapsTestHost
import com.evdetor.mobile.views.FormFieldView
import com.evdetor.mobile.views.FormSpinnerView
import com.google.gson.JsonObject
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * J27: the route menu's Edit details on my trip's page opens the save screen on it; a new name and visibility go to the
 * server (PUT /trips/<id>.json), and back on the page the new name shows.
 */
@RunWith(RobolectricTestRunner::class)
class EditDetailsTrouteActionTest {
    @get:Rule val rule = ServerRule()

    @Test
    fun renamesMyTripAndMakesItPrivate() {
        val ann = rule.signIn()
        // Visibility starts at 0, so the later value of 1 shows that the edit reached the server.
        val trip = JsonObject().apply { addProperty("name", "Evening ride"); addProperty("distance", 23000.0); addProperty("visibility", 0) }
        // The store returns the saved object with its assigned id. The deep link and every later
        // lookup use that id, and saving it under the signed-in user's id makes it that user's
        // trip.
        val id = rule.server.store().add("trips", trip, ann.id).get("id").asString

        val page = Robolectric.buildActivity(TrouteShowActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("rwgps://app/trips/$id")))
            .setup().get()
        rule.waitUntil { "Evening ride" in AppHost.texts(page.window.decorView) }
        page.findViewById<View>(R.id.button_menu).performClick()
        var menu: UserActionsDialogFragment? = null
        // The dialog is looked up by its tag and kept only once its view exists, because tapping a
        // row needs the inflated layout; the loop polls until both hold.
        rule.waitUntil { (page.supportFragmentManager.findFragmentByTag("UserActionsDialogFragment") as? UserActionsDialogFragment)?.also { menu = it }?.view != null }
        AppHost.tap(menu!!.requireView(), page.getString(R.string.edit_details))
        var edit: Intent? = null
        // The edit screen is started for a result, so its intent comes from the started-for-result
        // record. The same intent is reused below, both to build that screen and to return its
        // result.
        rule.waitUntil { shadowOf(page).nextStartedActivityForResult?.intent?.also { edit = it } != null }
        assertEquals(TripSaveActivity::class.java.name, edit!!.component?.className)

        val save = Robolectric.buildActivity(TripSaveActivity::class.java, edit).setup().get()
        save.findViewById<FormFieldView>(R.id.title).input.setText("Morning ride")
        val visibility = save.findViewById<FormSpinnerView>(R.id.visibility).spinner
        // The spinner is set by the position of the Private label in the trip_visibility_labels
        // array rather than by a fixed index.
        visibility.setSelection(save.resources.getStringArray(R.array.trip_visibility_labels).indexOf("Private"))
        // Idling lets the spinner's selection callback run before Save reads the form.
        AppHost.idle()
        save.findViewById<View>(R.id.saveButton).performClick()
        rule.waitUntil { rule.server.store().get("trips", id).get("name").asString == "Morning ride" }
        // The stored value for Private is 1. It is checked only after the new name shows that the
        // save has landed.
        assertEquals(1, rule.server.store().get("trips", id).get("visibility").asInt)

        rule.waitUntil { save.isFinishing }
        // The page and the save screen are built separately, so the save screen's result code and
        // data are handed to the page by hand, as onActivityResult would receive them.
        shadowOf(page).receiveResult(edit, shadowOf(save).resultCode, shadowOf(save).resultIntent)
        // The page reloads 125 ms after the upload's answer is stored: MapsTestHost.waitUntil runs the main loop's clock.
        MapsTestHost.waitUntil("the new name on the page") { "Morning ride" in AppHost.texts(page.window.decorView) }
    }
}
