package com.evdetor.mobile.fragments.webview

import android.app.Activity
import android.net.Uri
import android.webkit.WebView
import android.widget.RadioGroup
import app.api.ServerRule
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.activity.RWGPSDashActivity
import com.evdetor.mobile.activity.WebviewActivity
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.model.DrawerItem
import com.evdetor.mobile.views.DrawerItemsView
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Home feed and in-app pages (J02): the Home tab shows the server's home page for the signed-in user,
 *  More › Help center opens the help page, and the page's JS bridge hands the token and opens app links. */
@RunWith(RobolectricTestRunner::class)
class RWWebViewFragmentTest {
    @get:Rule val rule = ServerRule()

    private fun webView(activity: Activity) = activity.findViewById<WebView>(R.id.web_view)

    @Test
    fun homeAndHelpPagesComeFromTheServer() {
        rule.signIn()
        val dash = Robolectric.buildActivity(RWGPSDashActivity::class.java).setup().get()
        AppHost.idle()
        val home = shadowOf(webView(dash))
        // The account change blanks the page first; the home page loads once the blank page has finished.
        home.webViewClient.onPageFinished(webView(dash), home.lastLoadedUrl)
        assertEquals(rule.server.baseUrl() + "/app_home", home.lastLoadedUrl)
        assertEquals(Account.get().authToken, home.lastAdditionalHttpHeaders["x-rwgps-auth-token"])

        dash.findViewById<RadioGroup>(R.id.bottom_navigation).check(R.id.more)
        AppHost.idle()
        val rows = dash.findViewById<DrawerItemsView>(R.id.menu_items)
        (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { (it.tag as DrawerItem).title == dash.getString(R.string.help_center) }.performClick()
        val open = shadowOf(dash).nextStartedActivity
        assertEquals(WebviewActivity::class.java.name, open.component?.className)
        val help = Robolectric.buildActivity(WebviewActivity::class.java, open).setup().get()
        AppHost.idle()
        assertEquals(rule.server.baseUrl() + "/app_help", shadowOf(webView(help)).lastLoadedUrl)

        val bridge = shadowOf(webView(help)).getJavascriptInterface("appInterface")
        fun call(name: String, vararg args: String) = bridge.javaClass.declaredMethods.first { it.name == name }
            .apply { isAccessible = true }.invoke(bridge, *args)
        assertTrue((call("authHeaders") as String).contains(Account.get().authToken))
        call("push", "rwgps://app/routes/5")
        AppHost.idle()
        assertEquals(Uri.parse("rwgps://app/routes/5"), shadowOf(help).nextStartedActivity.data)
    }
}
