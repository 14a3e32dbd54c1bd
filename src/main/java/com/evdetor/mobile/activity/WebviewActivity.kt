/*
 * Hosts one web view fragment, opened on the intent's data URI after resolve rewrites it. Back
 * presses step through web history first and leave the activity only when the web view cannot go
 * back. The share action passes on a URI given in the intent extras.
 */
package com.evdetor.mobile.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.fragments.webview.RWWebViewFragment
import nl.snp.mobile.R
import app.resources2.AppUtils

class WebviewActivity : RWAppCompatActivity() {

    /**
     * Resolved once, on first use, and null when the intent carries no data.
     */
    private val initialUriLazy = lazy {
        intent.data?.let { resolve(it) }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        setContentView(R.layout.activity_simple_fragment_host)

        // Only on a fresh start; after recreation the fragment manager restores the existing
        // fragment, so adding again would stack a second one.
        if (bundle == null) {
            val fragment = RWWebViewFragment()
            val args = Bundle(1)
            // A missing URI becomes the string "null" here, because toString is called on the
            // nullable value.
            args.putString("url", initialUri().toString())
            fragment.arguments = args
            supportFragmentManager.beginTransaction()
                    .add(R.id.v_fragment_content, fragment)
                    .commit()
        }
    }

    private fun initialUri(): Uri? {
        return initialUriLazy.value
    }

    /**
     * No share intent is offered unless the starting intent carried the URI extra; the title falls
     * back to "Page".
     */
    protected override fun getShareIntent(flag: Boolean): Intent? {
        val uri = intent.getStringExtra("ShareQRFragment.URI")
        return uri?.let {
            AppUtils.newActionIntent(Intent.ACTION_VIEW)
                    .putExtra("ShareQRFragment.URI", uri)
                    .putExtra("ShareQRFragment.TITLE", getString(R.string.view_plus, title ?: "Page"))
        }
    }

    override fun onBackPressed() {
        // Falls through to the default back handling when the container holds no web view
        // fragment.
        if (findWebFragment()?.canGoBackInWebView() == true) {
            findWebFragment()?.goBackInWebView()
        } else {
            super.onBackPressed()
        }
    }

    fun findWebFragment(): RWWebViewFragment? {
        return supportFragmentManager.findFragmentById(R.id.v_fragment_content) as? RWWebViewFragment
    }

    companion object {
        fun resolveString(uri: String): Uri {
            return resolve(Uri.parse(uri))
        }

        fun resolve(uri: Uri): Uri {
            var result = uri
            if (uri.scheme == "rwgpsx") {
                val server = AppUtils.getServerAddress(RWApp.getApp())
                val port = server.port
                result = uri.buildUpon()
                    .scheme(server.scheme)
                    .encodedAuthority("${server.host}${if (port == null || port < 0) "" else ":$port"}")
                    .build()
            } else if ((uri.pathSegments.getOrNull(0) ?: "") == "organizations") {
                if (uri.pathSegments.size == 3 && uri.pathSegments.getOrNull(2) == "collections") {
                    result = uri.buildUpon()
                        .appendPath("app_collections")
                        .build()
                } else if(uri.pathSegments.size == 2) {
                    result = uri.buildUpon()
                        .appendPath("app_home")
                        .build()
                }
            } else if ((uri.pathSegments.getOrNull(0) ?: "") == "collections") {
                // A two-segment collection link has its first segment replaced, so /collections/12
                // becomes app_collection/12; longer or shorter paths are kept.
                if (uri.pathSegments.size == 2) {
                    result = uri.buildUpon()
                        .path(
                            uri.pathSegments
                                .mapIndexed { i, s -> if (i == 0) { "app_collection" } else { s } }
                                .joinToString("/")
                        )
                        .build()
                }
            }

            return result
        }
    }
}
