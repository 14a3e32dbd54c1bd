/*
 * A fragment that shows a server page in a WebView, sends API headers with it and chooses for each
 * clicked link whether it opens an app screen, an external app, a new WebviewActivity or stays in
 * place. When Experience.active() is true, GET requests over http or https are fetched through the
 * default OkHttp client. A failed main page is first retried from a stale cache and then replaced
 * by a bundled error page. WebView state is saved in onStop and restored in onViewStateRestored,
 * which sets shouldLoad; onStart then loads only when shouldLoad is still true. Page scripts reach
 * the app through JsBridge, which posts its UI work to the handler.
 */
package com.evdetor.mobile.fragments.webview

import app.main.RWAppHelper
import app.actions.misc.ShowActionsDialogAction
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.viewModels
import androidx.lifecycle.map
import app.resources2.AppUtils
import app.main.LinkRouter
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.activity.DrawerHomeActivity
import com.evdetor.mobile.activity.RWGPSDashActivity
import com.evdetor.mobile.activity.WebviewActivity
import com.evdetor.mobile.core.async.AsyncRequestHandler
import com.evdetor.mobile.core.async.jobs.RWAsyncJob
import com.evdetor.mobile.dialog_fragment.OfflineDialogFragment
import com.evdetor.mobile.dialog_fragment.WebViewDialogFragment
import com.evdetor.mobile.fragments.BaseFragment
import com.evdetor.mobile.fragments.UserProfileViewModel
import com.evdetor.mobile.lib.jobs.net.HttpClients
import com.evdetor.mobile.lib.model.api.RWGson
import com.evdetor.mobile.lib.model.experiences.Experience
import com.evdetor.mobile.lib.util.ApiKeyInterceptor.ApiHeaders
import com.evdetor.mobile.lib.util.globalIntentOf
import logging.Logger2
import app.user.action.UserActionSet
import app.user.action.UserMenuBuilder
import okhttp3.Headers.Companion.toHeaders
import okhttp3.Request
import okhttp3.ResponseBody
import nl.snp.mobile.R
import java.io.InputStreamReader
import java.nio.charset.Charset

open class RWWebViewFragment : BaseFragment() {
    /**
     * WebView state captured in onStop and kept across recreation under "RWWebview.State"; when
     * present at view restore it replaces a fresh load.
     */
    private var savedState: Bundle? = null

    private var reloadPending = false // set by a forced reload so the page loads again once the blank page has finished

    /**
     * When set, JavaScript finish() reports true to it instead of leaving the screen.
     */
    var listener: ResultListener? = null
    private var webView: WebView? = null
    /**
     * Set after the first error on the current page or by JavaScript reload(); it switches the
     * Cache-Control header to accept stale copies, and any later main-page error shows the error
     * page.
     */
    private var errorPending = false
    /**
     * While true, canGoBackInWebView reports false.
     */
    private var errorShown = false
    /**
     * Marks that the next loadUri comes from a refresh, which allows the offline dialog even when
     * isRetryEnabled() is false.
     */
    private var refreshRequested = false

    private val webClient = object : WebViewClient() {
        // Checks run in order: router intent, then a foreign host goes to an external app, then a
        // different same-host URL that is not a redirect opens a new WebviewActivity. Returning
        // true stops the WebView from loading; false (a redirect, or the current URL again) loads
        // in place. Example: tapping /routes/5 while showing /home opens a new activity.
        private fun handleUrlLoad(url: String, isRedirect: Boolean): Boolean {
            val uri = Uri.parse(url)
            val isIdentical = uri == this@RWWebViewFragment.currentUri
            Logger2.d("url: $url, isRedirect: $isRedirect, isIdentical: $isIdentical")

            // Handle links the app can open itself
            activity?.apply {
                LinkRouter.instance().intentFor(uri, Intent.ACTION_VIEW, this::class.java.name)?.let {
                    // CLEAR_TOP closes activities above an existing dash instance instead of
                    // stacking another; the assignment replaces any flags the router set.
                    if (it.component?.className == RWGPSDashActivity::class.java.name) {
                        it.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    }
                    Logger2.d("handleUrlLoad: Handling locally with ${it.component?.className}")
                    this@RWWebViewFragment.startActivity(it)
                    return true
                }
            }

            // If it's not on our root domain, we'll leave the app
            if (uri.host != AppUtils.getServerAddress().host) {
                // A link no app can handle is only logged, and true is still returned so the
                // WebView does not load it.
                try {
                    startActivity(uri.globalIntentOf())
                } catch (e: ActivityNotFoundException) {
                    Logger2.warn("handleUrlLoad: Bad external link: ${e.message}")
                }
                return true
            }

            if (!isRedirect && !isIdentical) {
                val intent = AppUtils.newActivityIntent(WebviewActivity::class.java)
                intent.data = uri
                startActivity(intent)
                return true
            }
            return false
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // This callback has no redirect information, so every URL is treated as a user
            // navigation; a null URL lets the WebView proceed.
            return if (url != null) handleUrlLoad(url, false) else false
        }

        @TargetApi(Build.VERSION_CODES.N)
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            return handleUrlLoad(request.url.toString(), request.isRedirect)
        }

        override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
            // Returning null lets the WebView fetch the resource itself; a failed call also gives
            // null.
            if (!Experience.active()) {
                return null
            }
            val response = HttpClients.getDefaultClient().newCall(Request.Builder().url(url).build()).let {
                try { it.execute() } catch (e: Exception) { null }
            }
            return response?.body?.toWebResponse()
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            // Only GET over http or https ("http" prefix covers both) is proxied; POST, data: or
            // file: requests go to the WebView.
            if (!Experience.active() || request.method != "GET" || !request.url.scheme.orEmpty().startsWith("http")) {
                return null
            }
            // The page's own request headers are forwarded, and the response stream is handed to
            // the WebView to read.
            return HttpClients.getDefaultClient().newCall(Request.Builder().url(request.url.toString()).headers(request.requestHeaders.toHeaders()).build()).let {
                try { it.execute() } catch (e: Exception) { null }
            }?.body?.toWebResponse()
        }

        private fun ResponseBody.toWebResponse(): WebResourceResponse {
            // Example: "text/html; charset=utf-8" gives MIME "text/html" and the charset parsed by
            // OkHttp; no content type gives "text/html" with a null encoding.
            val parts = contentType()?.toString()?.split(";")
            return WebResourceResponse(parts?.getOrNull(0) ?: "text/html", contentType()?.charset()?.name(), byteStream())
        }

        override fun onPageFinished(view: WebView, url: String?) {
            super.onPageFinished(view, url)

            // Update the page title
            activity?.apply {
                // The title is replaced only when the activity has none or shows the app name, so
                // a title set elsewhere survives.
                if (title.isNullOrEmpty() || (title == this@RWWebViewFragment.getString(R.string.app_name))) {
                    if (view.title?.isNotEmpty() == true) {
                        title = view.title
                    }
                }
            }
            hideLoading()
            // Second step of a forced reload: the blank page has finished, and shouldLoad is now
            // true, so reloadPage loads currentUri.
            if (reloadPending) {
                reloadPending = false
                reloadPage()
            }
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            showLoading()
        }

        override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String) {
            // Only failures of the main page count. Example: on a network drop the first failure
            // reloads with errorPending set, the second shows the error page.
            if (failingUrl == currentUri.toString()) {
                if (!errorPending) {
                    errorPending = true
                    loadUri(currentUri)
                } else {
                    showErrorPage()
                }
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            // HTTP error statuses on the page go through the same retry-then-error path.
            onReceivedError(view, errorResponse.statusCode, errorResponse.reasonPhrase, request.url.toString())
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores only what onStop captured; before the first onStop nothing is written.
        savedState?.let { outState.putBundle("RWWebview.State", it) }
    }

    override fun onStart() {
        super.onStart()
        Logger2.d("onStart $currentUri")
        // Without force this loads only when shouldLoad is set, so restored state is not
        // overwritten by a reload.
        reloadPage()
    }

    override fun onStop() {
        super.onStop()
        // Store the state of the web view
        webView?.let { webView ->
            val outState = Bundle()
            webView.saveState(outState)
            savedState = outState
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        savedInstanceState?.let {
            savedState = it.getBundle("RWWebview.State")
        }

        // Restore the saved state if possible, otherwise queue a load of the initial URL
        shouldLoad = savedState?.let {
            // The block yields false whether or not the WebView exists, so saved state always
            // suppresses the initial load.
            webView?.restoreState(it)
            false
        } ?: true
    }

    private val handler = Handler()
    private val dataSync = UserActionSet()

    private val viewModel: UserProfileViewModel by viewModels()
    /**
     * Turns the profile user into a menu built by dataSync; a null user gives a null menu.
     */
    private val userLiveData by lazy { viewModel.user.map { if (it != null) dataSync.buildMenu(it, actionHost) else null } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userLiveData.observe(this) { handleUserUpdate(menu = it) }
    }

    override fun isRideInProgressEnabled(): Boolean = Experience.active() || activity is RWGPSDashActivity
    protected open fun isRetryEnabled(): Boolean = true

    fun canGoBackInWebView(): Boolean {
        return !errorShown && webView?.canGoBack() == true
    }

    fun goBackInWebView() {
        webView?.goBack()
    }

    /**
     * A forced reload first loads about:blank and sets reloadPending; onPageFinished for the blank
     * page then calls this again without force.
     */
    protected fun reloadPage(force: Boolean = false) {
        if (force) {
            webView?.loadUrl("about:blank")
            shouldLoad = true
            reloadPending = true
        } else if (shouldLoad) {
            loadUri(currentUri)
        }
    }

    private var shouldLoad = true
    /**
     * Prefers the WebView's live URL, then the URL argument, else Uri.EMPTY.
     */
    open val currentUri: Uri
        get() = (webView?.url ?: arguments?.getString(Arguments.URL.value))?.let { Uri.parse(it) } ?: Uri.EMPTY

    /**
     * Every call clears shouldLoad and refreshRequested, including the offline path.
     */
    private fun loadUri(uri: Uri) {
        val isRefresh = refreshRequested
        refreshRequested = false
        shouldLoad = false

        // Offline with retry or refresh allowed, and Experience not active: a retry dialog is
        // shown instead; its job carries retryCallback's tag, whose onRequestOk loads again.
        if (RWAppHelper.isOffline && (isRetryEnabled() || isRefresh) && !Experience.active()) {
            OfflineDialogFragment.newInstance(RetryDataSyncJob().setTag(retryCallback.tag))?.show(parentFragmentManager, "Retry")
            return
        }

        val headers = ApiHeaders.headersFor(uri.host).apply {
            // max-stale is in seconds (2592000 is 30 days); max-age=0 makes normal loads
            // revalidate.
            this["Cache-Control"] = if (errorPending) "max-stale=2592000" else "max-age=0"
        }

        webView?.loadUrl(uri.toString(), headers)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_webview, container, false)
        webView = view.findViewById(R.id.web_view)
        configureWebView()
        return view
    }

    override fun onRefresh() {
        shouldLoad = true
        refreshRequested = true
        reloadPage()
        // The refresh indicator is hidden at once; onPageStarted shows loading again when the page
        // begins.
        hideLoading()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        webView?.let { webView ->
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            if (RWApp.getApp().isDebugBuild()) {
                WebView.setWebContentsDebuggingEnabled(true)
            }

            // Runs before any page loads, so the check uses the URL argument.
            if (isImageUrl()) {
                webView.settings.builtInZoomControls = true
                webView.settings.displayZoomControls = false
                webView.settings.loadWithOverviewMode = true
                webView.settings.useWideViewPort = true
            }

            webView.webViewClient = webClient
            // Page scripts call the JsBridge methods as appInterface.
            webView.addJavascriptInterface(JsBridge(), "appInterface")
        }

        // Every new view clears all cookies; the null callback ignores the result.
        CookieManager.getInstance().removeAllCookies(null)
    }

    private val retryCallback = object : AsyncRequestHandler() {
        init {
            tag = "RWWebViewFragment.retryRequestDataSync"
        }

        // Reached through the tag shared with RetryDataSyncJob; reloads the page shown now.
        fun onRequestOk(job: RetryDataSyncJob) {
            loadUri(currentUri)
        }
    }

    private class RetryDataSyncJob : RWAsyncJob()

    private fun handleUserUpdate(menu: UserMenuBuilder.UserMenu?) {
        /**
         * Non-null menu actions open an actions dialog, after which the user is requested with id
         * "-1".
         */
        menu?.menuActions?.let { ShowActionsDialogAction(actionHost, it).start() }

        viewModel.loadUser("-1", actionHost, false)
    }

    private fun showErrorPage() {
        errorShown = true
        activity?.title = ""
        // The activity check comes before reading resources, which need an attached fragment.
        webView?.takeIf { activity != null }?.let {
            it.loadData(InputStreamReader(resources.openRawResource(R.raw.error), Charset.forName("UTF-8")).use { reader -> reader.readText() }, "text/html", "UTF-8")
        }
    }

    private fun isImageUrl(): Boolean {
        // Example: "/img/map.jpeg" gives "jpeg" and true; a segment with no dot gives "" and
        // false.
        val ext = currentUri.lastPathSegment?.substringAfterLast('.', "")
        return when (ext) {
            "png", "jpg", "jpeg", "bmp", "gif" -> true
            else -> false
        }
    }

    /**
     * Bridge methods run on a WebView thread, so UI work is posted to handler; setPref, getPref,
     * share and removeExperience run directly.
     */
    private inner class JsBridge {
        @JavascriptInterface
        fun authHeaders(): String = RWGson.gson.toJson(ApiHeaders.run {
            mapOf(
                apiKeyHeader,
                authOrClientHeader
            )
        })

        @JavascriptInterface
        fun finish() {
            handler.post {
                // Without a listener, more than one back-stack entry pops a screen; otherwise the
                // activity finishes.
                listener?.run { onResult(true) } ?: run {
                    if ((fragmentManager?.backStackEntryCount ?: 0) > 1) {
                        activity?.onBackPressed()
                    } else {
                        activity?.finish()
                    }
                }
            }
        }

        @JavascriptInterface
        fun replace(uri: String) {
            handler.post {
                val intent = AppUtils.newUriViewIntent(Uri.parse(uri))
                activity?.startActivity(intent)
                // Opens the URI and finishes this activity, so it replaces the current screen.
                activity?.finish()
            }
        }

        @JavascriptInterface
        fun push(uri: String) {
            handler.post {
                val intent = AppUtils.newUriViewIntent(Uri.parse(uri))
                activity?.startActivity(intent)
            }
        }

        @JavascriptInterface
        fun reload() {
            handler.post {
                // Setting errorPending makes this load accept stale cached copies.
                errorPending = true
                loadUri(currentUri)
            }
        }

        @JavascriptInterface
        fun setPref(key: String, value: String?): Unit? = activity?.let {
            AppUtils.writeStringPref(it, key, value)
        }

        @JavascriptInterface
        fun getPref(key: String): String? = activity?.let {
            AppUtils.readStringPref(it, key, null)
        }

        @JavascriptInterface
        fun showRelatedActions(userId: String) {
            handler.post {
                viewModel.loadUser(userId, actionHost, false)
            }
        }

        @JavascriptInterface
        fun openDrawer() {
            handler.post {
                (activity as? DrawerHomeActivity)?.openDrawer()
            }
        }

        @JavascriptInterface
        fun openMenu() {
            handler.post {
                activity?.openOptionsMenu()
            }
        }

        @JavascriptInterface
        fun share(item: String) {
            val sharingIntent = AppUtils.newActionIntent(Intent.ACTION_SEND)
            sharingIntent.putExtra(Intent.EXTRA_TEXT, item)
            sharingIntent.type = "text/plain"
            startActivity(Intent.createChooser(sharingIntent, resources.getText(R.string.share)))
        }

        @JavascriptInterface
        fun removeExperience(id: String): Boolean {
            // Keeps the id to one path entry under the storage location; "../x" or "" returns
            // false without deleting.
            if (!isSingleSegment(id)) {
                return false
            }
            return Experience.makeStorageLocation(id).deleteRecursively()
        }

        private fun isSingleSegment(id: String): Boolean =
            id.isNotEmpty() && id != "." && id != ".." && !id.contains('/') && !id.contains('\\')

        @JavascriptInterface
        fun dialog(uri: String) {
            handler.post {
                // Does nothing when the fragment manager is gone.
                fragmentManager?.let { fragmentManager ->
                    WebViewDialogFragment.newInstance(uri, true)
                        .show(fragmentManager, "javascriptDialog")
                }
            }
        }
    }

    interface ResultListener {
        fun onResult(result: Boolean)
    }

    /**
     * "url" holds the initial URL string that currentUri falls back to.
     */
    enum class Arguments(val value: String) {
        URL("url")
    }

    companion object
}
