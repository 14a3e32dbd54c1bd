/*
 * Runs as the delayed startup action: it normalizes the configured server address through an HTTP
 * URL builder into AppConfig.baseUrl, then starts SurfaceRules.refresh on a background coroutine
 * without waiting for it.
 */
package com.evdetor.mobile

import app.config.AppConfig
import app.resources2.AppUtils
import com.evdetor.mobile.lib.model.tracks.SurfaceRules
import com.evdetor.mobile.lib.util.toHttpUrlBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

internal object SurfaceRulesLauncher: () -> Unit {
    override fun invoke() {
        // Save over the current server address
        AppConfig.baseUrl.value = AppUtils.getServerAddress(RWApp.getApp()).toHttpUrlBuilder().build().toString()
        GlobalScope.async(Dispatchers.Default) { SurfaceRules.refresh() }
    }
}
