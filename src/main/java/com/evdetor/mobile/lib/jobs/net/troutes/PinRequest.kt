/*
 * Asks the server to remember (pin) a troute, with a path built from its type name and id and an
 * optional source header. parseReader decodes a PinResponse. A message in it is turned into the
 * request error, and only when no error is present is the returned favorite added to the account.
 * The companion then starts the sync service that matches the type and enqueues a tagged
 * RouteTypeJob so pinned lists are refreshed.
 */
package com.evdetor.mobile.lib.jobs.net.troutes

import androidx.annotation.Keep
import app.jobs.net.ParamsRequest
import app.jobs2.RouteTypeJob
import logging.Logger2
import app.resources2.AppUtils
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.RWFavorite
import com.evdetor.mobile.lib.model.api.RWGson
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.service.RoutesSyncService
import com.evdetor.mobile.service.TripsSyncService
import java.io.InputStreamReader

open class PinRequest(
    private val troute: Troute,
    private var source: String? = null
) : ParamsRequest() {

    companion object {
        fun refreshForType(type: Troute.Type) {
            // Trips and routes map to their own sync services. Any other type starts no service
            // but still enqueues the job below.
            val c = when {
                type.isTrip -> TripsSyncService::class.java
                type.isRoute -> RoutesSyncService::class.java
                else -> null
            }

            c?.let {
                Logger2.d("notifyPinnedItemsChanged: starting ${c.name}")
                val application = RWApp.getApp()
                try {
                    // Exceptions from startService are swallowed, so the RouteTypeJob is enqueued
                    // regardless.
                    application.startService(AppUtils.newActivityIntent(c))
                } catch (e: Exception) {}
            }

            RouteTypeJob(type).apply {
                setTag(RouteTypeJob.tag)
                enqueue()
            }
        }

        fun notifyPinnedChanged(troute: Troute) {
            refreshForType(troute.type)
        }
    }

    @Keep
    class PinResponse(val message: String?,
                      val favorite: RWFavorite?,
                      val id: String?)

    private var pinResponse: PinResponse? = null

    init {
        // The header is added only when a source was given.
        source?.let { addHeader("source", it) }
    }

    override fun parseReader(isr: InputStreamReader) {
        pinResponse = RWGson.gson.fromJson(isr, PinResponse::class.java)

        pinResponse?.let {
            // Any message becomes the error. The favorite below is stored only when hasNoError
            // holds.
            it.message?.let { error = it }
            it.favorite?.let { favorite ->
                favorite.takeIf { hasNoError() }?.let {
                    Account.get().addFavorite(favorite)
                    notifyPinnedChanged(troute)
                }
            }
        }
    }

    override fun getPath(): String {
        return String.format("/remember/%1\$s/%2\$s.json", troute.type.typeName, troute.id)
    }
}
