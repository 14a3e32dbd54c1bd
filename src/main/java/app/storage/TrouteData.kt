package app.storage

import com.evdetor.mobile.lib.jobs.net.troutes.findTroute
import com.evdetor.mobile.lib.model.Comment
import com.evdetor.mobile.lib.model.api.TrouteResponse
import com.evdetor.mobile.lib.model.troutes.Ambassador
import com.evdetor.mobile.lib.model.troutes.AmbassadorRoute
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteCollection
import com.evdetor.mobile.lib.model.troutes.TrouteFull
import com.evdetor.mobile.lib.model.troutes.TrouteSegmentMatch

/**
 * A loaded troute as the route page shows it: the troute, its full data (track, cues, metrics),
 * the records the response carried in its extras (ambassador, segment matches, the navigated route), and the recommendations and comments loaded
 * beside it (null until they arrive).
 */
data class TrouteData(
    val troute: Troute,
    val full: TrouteFull,
    val ambassador: Ambassador? = null,
    val ambassadorRoute: AmbassadorRoute? = null,
    val collection: TrouteCollection? = null,
    val segmentMatches: List<TrouteSegmentMatch>? = null,
    val navigatedTroute: Troute? = null,
    val recommendations: List<Troute>? = null,
    val comments: List<Comment>? = null,
) {
    val hills get() = full.metrics.hills

    companion object {
        /**
         * Null when the response holds neither a trip nor a route.
         */
        fun fromResponse(response: TrouteResponse): TrouteData? = response.troute?.let { combined ->
            val extras = response.extras
            TrouteData(
                troute = combined.troute,
                full = combined.full,
                ambassador = extras?.getAll<Ambassador>()?.firstOrNull(),
                ambassadorRoute = extras?.getAll<AmbassadorRoute>()?.firstOrNull(),
                segmentMatches = extras?.getAll<TrouteSegmentMatch>()?.sortedBy { it.startIndex },
                navigatedTroute = combined.troute.navId?.let { id ->
                    combined.troute.navType?.let { type -> extras?.findTroute(id, type) }
                },
            )
        }
    }
}
