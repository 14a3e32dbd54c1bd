/*
 * A background job that computes a replacement cycling route through a RerouteEngine. doWork hands
 * the engine the reroute function as a callback. reroute runs a navigation route request inline
 * from the given points and bearing, then joins the returned segments into one. On success the
 * joined segment becomes a TrouteFull with the local reroute id, a built track and cues, stored in
 * route. On failure the engine's reason goes to failureReason and an error message is set.
 */
package app.reroute

import com.evdetor.mobile.core.async.jobs.RWAsyncJob
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.core.model.TrackPoint
import com.evdetor.mobile.lib.jobs.net.troutes.NavigationRouteRequest
import com.evdetor.mobile.lib.model.planner.EditSegment
import com.evdetor.mobile.lib.model.planner.RoutePoint
import com.evdetor.mobile.lib.model.planner.RoutingType
import com.evdetor.mobile.lib.model.tracks.Track
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteFull
import com.evdetor.mobile.lib.nav.reroute.RerouteEngine

class RerouteJob(
    private val engine: RerouteEngine,
    private val loop: Boolean = false,
) : RWAsyncJob() {

    var route: TrouteFull? = null
        private set
    var failureReason: RerouteEngine.FailureReason? = null
        private set

    override fun doWork() {
        when (val result = engine.reroute(::reroute)) {
            is RerouteEngine.Result.Success -> {
                val result = result.seg
                route = TrouteFull().apply {
                    id = Troute.LOCAL_REROUTE_ID
                    // The track is sized to the point count, and the loop flag from the
                    // constructor passes straight through.
                    track = Track(result.points.size, loop).apply {
                        result.points.forEach { addPoint(it.toTrackPoint()) }
                        build()
                        runGenerators()
                    }
                    cues = result.cues
                }
            }
            is RerouteEngine.Result.Failure -> {
                failureReason = result.reason
                error = "Reroute failed"
            }
        }
    }

    fun RoutePoint.toTrackPoint(): TrackPoint {
        return TrackPoint().also {
            it.latLng = pos
            it.distance = distance
            it.elevation = elevation
            it.grade = grade
            it.ghSurface = ghSurface
            it.roadClass = roadClass
        }
    }

    fun reroute(
        from: LatLng,
        hint: LatLng?,
        to: LatLng?,
        bearing: Double?
    ): RerouteEngine.Result {
        // A null hint or destination is dropped, so the list holds one to three points, and a null
        // bearing leaves the bearing list empty.
        val job = NavigationRouteRequest(
            listOfNotNull(from, hint, to),
            RoutingType.CYCLING,
            0,
            false,
            false,
            listOfNotNull(bearing)
        ).also { it.doWork() }

        if (job.connectionError) {
            return RerouteEngine.Result.Failure(RerouteEngine.FailureReason.Network)
        }

        // Segments fold left with join, so three segments a, b, c give join(join(a, b), c); a null
        // segment list yields NoPath.
        return job.segments?.reduce(EditSegment::join)?.let {
            RerouteEngine.Result.Success(it)
        } ?: RerouteEngine.Result.Failure(RerouteEngine.FailureReason.NoPath)
    }

    override fun isOfflineCapable() = true
}
