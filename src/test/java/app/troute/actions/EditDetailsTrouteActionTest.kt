package app.troute.actions

import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import api.PasswordLoginRequest
import app.api.ServerRule
import app.ui.Outcome
import com.evdetor.mobile.activity.TripSaveActivity
import com.evdetor.mobile.activity.TrouteShowActivity
import com.evdetor.mobile.activity.TrouteShowViewModel
import com.evdetor.mobile.views.FormFieldView
import com.google.gson.JsonObject
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J27: Edit details on my trip's page opens the save screen on it; a new name goes to the server (PUT /trips/<id>.json). */
@RunWith(RobolectricTestRunner::class)
class EditDetailsTrouteActionTest {
    @get:Rule val rule = ServerRule()

    @Test
    fun renamesMyTrip() {
        val ann = rule.server.store().signUp("ann@example.org", "secret12", "Ann")
        PasswordLoginRequest("ann@example.org", "secret12").doWork()
        val trip = JsonObject().apply { addProperty("name", "Evening ride"); addProperty("distance", 23000.0) }
        val id = rule.server.store().add("trips", trip, ann.id).get("id").asString

        val page = Robolectric.buildActivity(TrouteShowActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("rwgps://app/trips/$id")))
            .setup().get()
        val model = ViewModelProvider(page)[TrouteShowViewModel::class.java]
        rule.waitUntil { model.trouteFlow.value is Outcome.Success }
        val data = (model.trouteFlow.value as Outcome.Success).value
        model.menuProvider.buildActions(data, page.getActionHost()).menuActions.first { it is EditDetailsTrouteAction }.start()
        var edit: Intent? = null
        rule.waitUntil { shadowOf(page).nextStartedActivityForResult?.intent?.also { edit = it } != null }
        assertEquals(TripSaveActivity::class.java.name, edit!!.component?.className)

        val save = Robolectric.buildActivity(TripSaveActivity::class.java, edit).setup().get()
        save.findViewById<FormFieldView>(R.id.title).input.setText("Morning ride")
        save.findViewById<android.view.View>(R.id.saveButton).performClick()
        rule.waitUntil { rule.server.store().get("trips", id).get("name").asString == "Morning ride" }
    }
}
