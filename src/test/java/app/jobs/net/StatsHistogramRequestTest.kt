/*
 * Checks the user_stats link from start to finish. Three trips go into the server's store, and the
 * link is resolved and opened in FragmentHostActivity. The test then selects the third interval
 * tab and polls the interval view's texts until this year's totals arrive.
 */
package app.jobs.net

import android.content.Intent
import android.net.Uri
import app.api.ServerRule
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.activity.FragmentHostActivity
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Calendar

/**
 * Stats by interval (J54): the rwgps://app/user_stats link opens the stats screen; its Year tab shows this year's
 * totals from /users/<id>/stats_histogram.json.
 */
@RunWith(RobolectricTestRunner::class)
class StatsHistogramRequestTest {
    @get:Rule val rule = ServerRule()

    @Test
    fun yearTabFromTheLink() {
        val ann = rule.signIn()
        // Dates are built from the current year. On any run date, the two January trips count for
        // this year and the July trip of the year before is left out.
        val year = Calendar.getInstance().get(Calendar.YEAR)
        fun trip(date: String, meters: Double) = rule.server.store().add("trips", JsonObject().apply {
            addProperty("departed_at", date)
            addProperty("distance", meters)
        }, ann.id)
        // This year's two trips make 20 000 m + 30 000 m = 50 km ≈ 31.07 mi, shown as 31. If the
        // 99 km trip were counted, the total would be about 92 mi instead.
        trip("$year-01-02T08:00:00Z", 20000.0)
        trip("$year-01-03T08:00:00Z", 30000.0)
        trip("${year - 1}-07-14T08:00:00Z", 99000.0)

        val app = RuntimeEnvironment.getApplication()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("rwgps://app/user_stats")).setPackage(app.packageName)
        assertEquals(FragmentHostActivity::class.java.name, app.packageManager.resolveActivity(link, 0)?.activityInfo?.name)
        AppHost.idle() // the app's start-up (units from its settings) runs before a link opens a screen
        val activity = Robolectric.buildActivity(FragmentHostActivity::class.java, link).setup().get()
        activity.findViewById<TabLayout>(R.id.interval_tabs).getTabAt(2)!!.select()
        val interval = activity.findViewById<android.view.View>(R.id.v_user_stats_interval)
        rule.waitUntil { AppHost.texts(interval).contains("31") }
        val texts = AppHost.texts(interval)
        // Each value comes just before its label in the view's texts, so the value is found at the
        // index before the label.
        assertEquals("2", texts[texts.indexOf("RIDES") - 1])
        assertEquals("31", texts[texts.indexOf("DISTANCE IN MI") - 1])
    }
}
