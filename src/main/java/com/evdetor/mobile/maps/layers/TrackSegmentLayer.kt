/*
 * Draws a track that keeps growing as a chain of fixed-size line layers, so new points only change
 * the short trailing line and the whole track is not rebuilt. updateTrack passes the points added
 * since its last call to appendPoints, which fills IncompleteBuffer. When the buffer fills, it is
 * copied into a new PolylineLayer on the map and restarted from its last point. The finished
 * polylines and the buffer's layer go on and come off the map together in onAdd and onRemove.
 */
package com.evdetor.mobile.maps.layers

import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.getSourceAs
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.core.model.TrackPoint
import com.evdetor.mobile.fragments.maps.RWMap
import com.evdetor.mobile.lib.model.tracks.Track
import com.evdetor.mobile.lib.util.ArgbColor
import java.util.LinkedList

class TrackSegmentLayer(
        id: String, parentLayer: MapLayer, private val color: ArgbColor
): MapLayer(id, parentLayer) {
    private var incomplete = IncompleteBuffer(id + "-incomplete")
    private var polylines = LinkedList<PolylineLayer>()
    /**
     * Counts the track points already fed into the buffer and only advances when appendPoints
     * succeeds, so points that arrive while no map is set are appended on a later call.
     */
    private var processedCount = 0

    private fun appendPoints(start: Int, pts: List<TrackPoint>): Boolean {
        val map = map ?: return false
        pts.subList(start, pts.size).asSequence().map { it.latLng }.forEach { pt ->
            incomplete.points.add(pt)
            if (incomplete.isFull) {
                // toList copies the buffer, so clearing it below leaves the finished polyline
                // intact; ids run id-0, id-1 and so on from the count before adding.
                val fullLayer = createPolyline(id + "-" + polylines.size, incomplete.points.toList())
                map.addLayer(fullLayer)
                polylines.add(fullLayer)

                // Re-adding pt makes consecutive polylines share an end point: the first holds
                // points 0 to 100, and the next starts at 100 and fills at 200.
                incomplete.points.clear()
                incomplete.points.add(pt)
            }
        }

        // Runs even when no polyline was finished, sending the buffer's current points to its
        // GeoJSON source.
        incomplete.layer.pushToSource()
        return true
    }

    override fun onAdd(layerAbove: String, refresh: Boolean) {
        map?.apply {
            polylines.forEach { addLayer(it) }
            addLayer(incomplete.layer)
        }
    }
    override fun onRemove() {
        map?.apply {
            polylines.forEach { removeLayer(it) }
            removeLayer(incomplete.layer)
        }
    }

    fun updateTrack(track: Track) {
        track.pointsLock.lock()
        if (appendPoints(processedCount, track.points)) {
            processedCount = track.points.size
        }
        track.pointsLock.unlock()
    }

    private fun createPolyline(id: String, points: List<LatLng>) = PolylineLayer(
        id, this, points,
        color = color, layerIndex = MapLayer.LayerIndex.PolylinesHigh
    )

    private class PolylineFeatureLayer(id: String, parent: MapLayer, points: List<LatLng>)
        : PolylineLayer(id, parent, points, layerIndex = MapLayer.LayerIndex.PolylinesHigh) {

        override val featureCollection: FeatureCollection get() {
            val coords = points.map { Point.fromLngLat(it.longitude, it.latitude) }
            val feat = Feature.fromGeometry(LineString.fromLngLats(coords)).also {
                RWMap.addFeatureProperties(it, RWMap.FeatureType.PolyLine, id)
            }
            return FeatureCollection.fromFeature(feat)
        }

        fun pushToSource() = withStyle { style ->
            style.getSourceAs<GeoJsonSource>(sourceId)?.featureCollection(featureCollection)
        }
    }

    // Points of the trailing polyline that has not reached its full size yet
    private inner class IncompleteBuffer(id: String) {
        val points = ArrayList<LatLng>(POINTS_PER_POLYLINE)
        var layer = PolylineFeatureLayer(id, this@TrackSegmentLayer, points).apply {
            lineColor = color
        }

        /**
         * Checked after every single add and reset at once, so the size never passes the limit.
         */
        val isFull; get() = points.size == POINTS_PER_POLYLINE
    }

    companion object {
        // A full polyline's last point is carried over as the first point of the next one
        private const val POINTS_PER_POLYLINE = 101
    }
}
