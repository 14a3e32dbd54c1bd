/*
 * Shows the home URI in a web view; the URI is resolved once when the fragment is built and
 * returned by currentUri. onCreate watches the account flow reduced to its id, so only a change of
 * id, not other account updates, triggers reloadPage(true). refresh simply calls onRefresh.
 */
package com.evdetor.mobile.fragments.webview

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import com.evdetor.mobile.activity.FragmentSwapActivity
import com.evdetor.mobile.activity.WebviewActivity
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.util.observe
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import timber.log.Timber

class HomeWebViewFragment : RWWebViewFragment(), FragmentSwapActivity.Refreshable {
    private val homeUri = WebviewActivity.resolveString("rwgpsx://evdetor.com/app_home")

    private var retryEnabled: Boolean = false

    @SuppressLint("BinaryOperationInTimber")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Reload the home page whenever the signed-in account changes
        Account.observable.map { it.id }.distinctUntilChanged().observe(this) {
            // Reads the account again rather than using the emitted id, so the log also shows the
            // display name and hasAccount.
            val account = Account.get()
            Timber.d("account id changed, refreshing home view: ${account.displayName} id ${account.id} (hasAccount: ${account.hasAccount})")
            this.reloadPage(true)
        }
    }

    override val currentUri: Uri
        get() = homeUri

    override fun refresh() = onRefresh()
    override fun isRetryEnabled(): Boolean = retryEnabled
}
