/*
 * Turns a route's track into the set of map tiles that cover it. Each pair of consecutive located
 * points is sampled at regular distance steps, and every sample adds a 3x3 block of tiles at each
 * zoom from 3 to 15. The shared tiles set is recreated on every perform call and filled by the two
 * helpers, so they must only run from perform.
 */
package com.evdetor.mobile.service.offline_task

import logging.Logger2
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.lib.model.TileStub
import com.evdetor.mobile.lib.model.troutes.TrouteFull
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

internal class GenerateTiles(info: OfflineSubtask.SubtaskInfo) :
        OfflineSubtask<TrouteFull, UpdateUsedTiles.TrouteTiles>(info) {

    companion object {
        private const val MAX_ZOOM = 15
        private const val MAX_DEVIATION = 1
    }

    override val weight = 2f

    private lateinit var tiles: MutableSet<TileStub>

    /**
     * Uses the Web Mercator tile formula: for example, latitude 0, longitude 0 at zoom 1 gives
     * zoomDim 2 and tile (1, 1). Only the centre is clamped to 0..zoomDim-1. Its neighbours are
     * offset by -1..1, and the set drops duplicates.
     */
    private fun addTilesAt(lat: Double, long: Double, zoom: Int) {
        val zoomDim = 1 shl zoom

        val latRad = Math.toRadians(lat)
        val xTile = floor((long + 180.0) / 360.0 * zoomDim).toInt()
        val yTile = floor((1.0 - ln(tan(latRad) + 1.0 / cos(latRad)) / PI) / 2.0 * zoomDim).toInt()

        val centerStub = TileStub(xTile.coerceIn(0, zoomDim - 1), yTile.coerceIn(0, zoomDim - 1), zoom)

        for (x in -MAX_DEVIATION..MAX_DEVIATION) {
            for (y in -MAX_DEVIATION..MAX_DEVIATION) {
                tiles.add(TileStub(centerStub.x + x, centerStub.y + y, centerStub.z))
            }
        }
    }

    private fun addTilesAlong(start: LatLng, end: LatLng) {
        val startLat = start.latitude
        val endLat = end.latitude
        val startLng = start.longitude
        val endLng = end.longitude

        // One sample roughly every 306 meters between the two points
        val samples = (start.distanceTo(end) / 306f).toInt() + 1

        val latStep = (endLat - startLat) / samples
        val lngStep = (endLng - startLng) / samples

        for (step in 0 until samples) {
            for (zoom in 3..MAX_ZOOM) {
                checkCancelled()
                addTilesAt(startLat + (step * latStep), startLng + (step * lngStep), zoom)
            }
        }
    }

    override suspend fun perform(input: TrouteFull): UpdateUsedTiles.TrouteTiles {
        tiles = HashSet(512)
        val points = input.track.points
        Logger2.info("handle: generating tileset from ${points.size} points for $troute")
        var previous: LatLng? = null
        points.forEachIndexed { index, trackPoint ->
            checkCancelled()
            notifyProgress(index.toFloat() / points.size)
            // Points without a location are skipped and previous keeps the last located one, so a
            // track with fewer than two located points yields no tiles.
            trackPoint.latLng?.let { latLng ->
                previous?.let { addTilesAlong(it, latLng) }
                previous = latLng
            }
        }
        Logger2.info("handle: generated ${tiles.size} tiles for $troute")
        return UpdateUsedTiles.TrouteTiles(generated = tiles)
    }
}
