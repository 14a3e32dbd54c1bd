/*
 * Seeds two public routes owned by one signed-up user, sends an ACTION_SEARCH for "river" and
 * expects exactly one listed result. The activity is built from the intent the package manager
 * resolved, with that class name set. The test therefore fails if the manifest stops routing
 * searches to SearchResultsActivity.
 */
package com.evdetor.mobile.activity

import android.app.SearchManager
import android.content.Intent
import android.widget.ListView
import app.api.ServerRule
import com.evdetor.mobile.AppHost
import com.google.gson.JsonObject
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** J16: a search from the app's search box (the SEARCH intent the manifest resolves) lists the public routes whose
 *  name holds the keyword (/find/search.json). */
@RunWith(RobolectricTestRunner::class)
class SearchResultsActivityTest {
    @get:Rule val rule = ServerRule()

    private fun route(name: String) = JsonObject().apply {
        // Both routes share every field but the name, so the one-row count rests on the keyword
        // alone. The lowercase "river" must still match "River loop".
        addProperty("name", name); addProperty("visibility", 0); addProperty("distance", 12000.0)
    }

    @Test
    fun listsTheRoutesMatchingTheKeyword() {
        val owner = rule.server.store().signUp("bob@example.org", "secret12", "Bob")
        rule.server.store().add("routes", route("River loop"), owner.id)
        rule.server.store().add("routes", route("Hill climb"), owner.id)

        val app = RuntimeEnvironment.getApplication()
        val search = Intent(Intent.ACTION_SEARCH).setPackage(app.packageName).putExtra(SearchManager.QUERY, "river")
        val target = app.packageManager.resolveActivity(search, 0)!!.activityInfo
        assertEquals(SearchResultsActivity::class.java.name, target.name)
        val activity = Robolectric.buildActivity(SearchResultsActivity::class.java, search.setClassName(app, target.name)).setup().get()
        val list = activity.findViewById<ListView>(R.id.list)
        rule.waitUntil { (list.adapter?.count ?: 0) > 0 }

        assertEquals(1, list.adapter.count)
        // Idling lets the list's rows draw before AppHost.texts reads their text.
        AppHost.idle()
        assert(AppHost.texts(list).contains("River loop")) { AppHost.texts(list).toString() }
    }
}
