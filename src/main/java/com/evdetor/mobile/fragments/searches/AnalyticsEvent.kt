/*
 * Models analytics events as a sealed hierarchy in which each subtype fixes an event name and may
 * override params. send() turns the params into a Bundle of string extras and passes both to
 * RWApp.logEvent. Object subtypes keep the empty default, so they send an empty Bundle. Class
 * subtypes build their params from constructor arguments.
 */
package com.evdetor.mobile.fragments.searches

import android.os.Bundle
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.lib.model.TrouteIdentifier

/** @suppress telemetry event model — sealed hierarchy of analytics events sent via [RWApp.logEvent], with per-event Bundle params. */
sealed class AnalyticsEvent(val eventName: String) {
    open val params: Map<String, String> = emptyMap()

    /**
     * Sizes the Bundle to the map's entry count and stores every value with putString.
     */
    private fun Map<String, String>.toBundle() =
        Bundle(size).apply { forEach { (k, v) -> putString(k, v) } }

    fun send() {
        RWApp.logEvent(eventName, params.toBundle())
    }

    object TrayExpandEvent : AnalyticsEvent("mobex_tray_expand")

    object TrayCloseEvent : AnalyticsEvent("mobex_tray_close")

    object ViewMapEvent : AnalyticsEvent("mobex_view_map")

    object ViewListEvent : AnalyticsEvent("mobex_view_list")

    object KaboomMapEvent : AnalyticsEvent("mobex_kaboom_map")

    object KaboomAutocompleteEvent : AnalyticsEvent("mobex_kaboom_autocomplete")

    object KaboomUpsellEvent : AnalyticsEvent("mobex_kaboom_upsell")

    class AutoCompleteEvent(search: String) : AnalyticsEvent("mobex_auto") {
        override val params = mapOf(
            "search_term" to search
        )
    }

    class HighlightEvent(id: TrouteIdentifier) : AnalyticsEvent("mobex_hilight") {
        /**
         * HighlightTrayEvent carries these same two params and differs only in its event name.
         */
        override val params = mapOf(
            "item_category" to id.type.typeName,
            "item_id" to id.id.value
        )
    }

    class HighlightTrayEvent(id: TrouteIdentifier) : AnalyticsEvent("mobex_hilight_tray") {
        override val params = mapOf(
            "item_category" to id.type.typeName,
            "item_id" to id.id.value
        )
    }
}
